// Stand-in for Pentaho's Base64PasswordService, whose platform jars no registry reachable here serves.
package org.pentaho.platform.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.pentaho.platform.api.util.PasswordServiceException;

public class Base64PasswordService {
	public String encrypt(String password) throws PasswordServiceException {
		return Base64.getEncoder().encodeToString(
				password.getBytes(StandardCharsets.UTF_8));
	}
}
