/*
 * Fetches one day's report from a Pentaho ViewAction endpoint and saves the response body in a
 * local text file. The constructor stores the date. callService sets up an HTTP client that
 * prefers Digest authentication, then posts the solution, path, action and full_date fields. It
 * writes the reply to reportResult.<date>.txt. main runs it for a fixed date or for the first
 * command-line argument.
 */
package utils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.pentaho.platform.api.util.PasswordServiceException;
import org.pentaho.platform.util.Base64PasswordService;

public class DailyAdCelNetworkSummaryWS {
	// my input param
	private String full_date = "";

	public DailyAdCelNetworkSummaryWS(String full_date) {
		this.full_date = full_date;
	}

	public void callService() throws PasswordServiceException, IOException {
		String host = "reports.example";
		String solution = "Development";
		String path = "webservices";
		String action = "DailyAdCelNetworkSummaryWS.xaction";
		String username = "webservice";
		String password = "PASSWORD_PLACEHOLDER";

		URL url = new URL(
				"http://reports.example/pentaho/webservices/ViewAction");

		HttpClient httpClient = new HttpClient();
		// With Digest as the only scheme in the priority list, the client picks Digest when the
		// server offers it among others.
		List authPrefs = new ArrayList(1);
		authPrefs.add("Digest");
		httpClient.getParams()
				.setParameter("http.auth.scheme-priority", authPrefs);

		// The credential carries whatever Base64PasswordService.encrypt returns for the configured
		// password, not the plain string.
		Base64PasswordService defaultPentahoPasswordEncoder = new Base64PasswordService();
		String passwordDigestString = defaultPentahoPasswordEncoder
				.encrypt(password);

		Credentials credentials = new UsernamePasswordCredentials(username,
				passwordDigestString);
		// ANY_HOST, port -1 and ANY_REALM make these credentials match any challenge the client
		// receives.
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1,
				AuthScope.ANY_REALM);

		httpClient.getState().setCredentials(authScope, credentials);

		PostMethod postMethod = new PostMethod(url.toExternalForm());
		postMethod.addParameter("solution", "Development");
		postMethod.addParameter("path", "webservices");
		postMethod.addParameter("action", "DailyAdCelNetworkSummaryWS.xaction");
		postMethod.addParameter("full_date", full_date);

		// Lets the client answer an authentication challenge on its own, using the credentials
		// stored in its state.
		postMethod.setDoAuthentication(true);

		BufferedReader br = null;
		int result;

		// my result file
		FileWriter fw = new FileWriter("reportResult."
				+ postMethod.getParameter("full_date").getValue() + ".txt");
		// The result file is created just above, before any request is sent, so a failure to open
		// it throws out of the method without contacting the server. Any exception from here on is
		// only printed, leaving an empty or partly written file.
		try {
			result = httpClient.executeMethod(postMethod);
			System.out.println(result);
			// Check for successful execution
			if (result == HttpStatus.SC_NOT_IMPLEMENTED) {
				// Only a 501 reply takes this branch, and its body is still saved.
				System.err.println("The Post method is not implemented by this URI");

				// handle body response
				String responseString = postMethod.getResponseBodyAsString();
				fw.write(responseString);

			} else {
				// Every status other than 501, error codes included, has its body streamed line by
				// line to stdout and to the file.
				br = new BufferedReader(new InputStreamReader(
						postMethod.getResponseBodyAsStream()));
				String readLine;
				// readLine drops line breaks, so each line is written back with one.
				while (((readLine = br.readLine()) != null)) {
					System.out.println(readLine);
					fw.write(readLine + "\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Release current connection to the connection pool once you are
			// done
			postMethod.releaseConnection();
			fw.close();

			if (br != null)
				try {
					br.close();
				} catch (Exception fe) {
				}
		}

	}

	/**
	 * With no arguments it runs one request for a fixed date and then prints the usage line. With
	 * arguments, only args[0] is used as full_date.
	 */
	public static void main(String[] args) throws PasswordServiceException,
			IOException {

		// test main, only when no date is given
		if (args.length == 0) {
			DailyAdCelNetworkSummaryWS b = new DailyAdCelNetworkSummaryWS(
					"2013-05-07");
			b.callService();
		}

		// product main
		if (args.length == 0) {
			System.out
					.println("java -jar DailyAdCelNetworkSummaryWS.jar 2013-05-02");
		} else {
			DailyAdCelNetworkSummaryWS a = new DailyAdCelNetworkSummaryWS(
					args[0]);
			a.callService();
		}

	}
}
