// Stand-in for Pentaho's PasswordServiceException, whose platform jars no registry reachable here serves.
package org.pentaho.platform.api.util;

public class PasswordServiceException extends Exception {
}
