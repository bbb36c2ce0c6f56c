/*
 * Downloads a delivery report for a date range and for lists of publisher, property and channel
 * ids from a Pentaho ViewAction endpoint, and writes the reply to a local text file. Callers set
 * the five inputs through setters, each of which has a default, then call callService. callService
 * authenticates with a Digest preference, posts the fields and streams the body into
 * reportResult.<start>.<end>.txt. It logs start and completion times to stdout. main fills the
 * setters from five command-line arguments.
 */
package utils;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.pentaho.platform.api.util.PasswordServiceException;
import org.pentaho.platform.util.Base64PasswordService;

public class DailyDeliveryByPublisherPropertyChannelWS {
	// my input param
	private String full_start_date = "2013-05-01";
	private String full_end_date = "2013-05-01";
	/**
	 * The id lists are sent as given. Per the usage text, 0 means all, and a comma-separated list
	 * such as 1,2,3 selects several.
	 */
	private String p_publisher_id_list = "0";
	private String p_property_id_list = "0";
	private String p_channel_id_list = "0";

	public void setFull_start_date(String full_start_date) {
		this.full_start_date = full_start_date;
	}

	public void setFull_end_date(String full_end_date) {
		this.full_end_date = full_end_date;
	}

	public void setP_publisher_id_list(String p_publisher_id_list) {
		this.p_publisher_id_list = p_publisher_id_list;
	}

	public void setP_property_id_list(String p_property_id_list) {
		this.p_property_id_list = p_property_id_list;
	}

	public void setP_channel_id_list(String p_channel_id_list) {
		this.p_channel_id_list = p_channel_id_list;
	}

	public void callService() throws PasswordServiceException, IOException {
		String host = "reports.example";
		String solution = "Development";
		String path = "webservices";
		String action = "DailyDeliveryByPublisherPropertyChannelWS.xaction";
		String username = "webservice";
		String password = "PASSWORD_PLACEHOLDER";

		URL url = new URL(
				"http://reports.example/pentaho/webservices/ViewAction");

		HttpClient httpClient = new HttpClient();
		// With Digest as the only listed scheme, the client prefers it over other schemes the
		// server offers.
		List authPrefs = new ArrayList(1);
		authPrefs.add("Digest");
		httpClient.getParams()
				.setParameter("http.auth.scheme-priority", authPrefs);

		// The credential password is the value Base64PasswordService.encrypt returns, not the
		// plain configured string.
		Base64PasswordService defaultPentahoPasswordEncoder = new Base64PasswordService();
		String passwordDigestString = defaultPentahoPasswordEncoder
				.encrypt(password);

		Credentials credentials = new UsernamePasswordCredentials(username,
				passwordDigestString);
		// ANY_HOST, port -1 and ANY_REALM make the credentials apply to every challenge.
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1,
				AuthScope.ANY_REALM);

		httpClient.getState().setCredentials(authScope, credentials);

		// The solution, path and action fields select the server-side action; the five report
		// inputs follow them.
		PostMethod postMethod = new PostMethod(url.toExternalForm());
		postMethod.addParameter("solution", "Development");
		postMethod.addParameter("path", "webservices");
		postMethod.addParameter("action",
				"DailyDeliveryByPublisherPropertyChannelWS.xaction");
		postMethod.addParameter("full_start_date", full_start_date);
		postMethod.addParameter("full_end_date", full_end_date);
		postMethod.addParameter("p_publisher_id_list", p_publisher_id_list);
		postMethod.addParameter("p_property_id_list", p_property_id_list);
		postMethod.addParameter("p_channel_id_list", p_channel_id_list);

		// Tells the client to answer authentication challenges with the stored credentials.
		postMethod.setDoAuthentication(true);

		BufferedReader br = null;
		int result;

		// my result file
		FileWriter fw = new FileWriter("reportResult." + full_start_date + "."
				+ full_end_date + ".txt");
		// The file name joins both dates: start S and end E give reportResult.S.E.txt. The file is
		// opened before the request, so an IOException there ends the method before any call is
		// made.
		try {
			// start time
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			System.out.println(dateFormat.format(date) + ": Start dowload report...");
			
			result = httpClient.executeMethod(postMethod);

			System.out.println(result);
			// Check for successful execution
			if (result == HttpStatus.SC_NOT_IMPLEMENTED) {
				// A 501 reply writes nothing, so the file stays empty in that case.
				System.err
						.println("The Post method is not implemented by this URI");

			} else {
				// Any other status, errors included, has its body copied line by line into the
				// file, without echoing it to stdout.
				br = new BufferedReader(new InputStreamReader(
						postMethod.getResponseBodyAsStream()));
				String readLine;
				// readLine drops line breaks, so each line is written back with one.
				while (((readLine = br.readLine()) != null)) {
					fw.write(readLine + "\n");
				}
			}
		} catch (Exception e) {
			// Exceptions from the request or the copy are only printed. The finally block still
			// releases the connection, closes the files and logs completion.
			e.printStackTrace();
		} finally {
			// Release current connection to the connection pool once you are
			// done
			postMethod.releaseConnection();
			// Closing the writer flushes the buffered lines to disk.
			fw.close();

			if (br != null)
				try {
					br.close();
				} catch (Exception fe) {
				}
			
			// end time
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// The completion time is printed even when the request failed, so it marks the end of
			// the attempt rather than success.
			Date date = new Date();
			System.out.println(dateFormat.format(date) + ": Completed...");
			
		}

	}

	public static void main(String[] args) throws PasswordServiceException,
			IOException {
		// product main
		if (args.length < 5) {
			// With fewer than five arguments, main only prints usage. Arguments beyond the fifth
			// are ignored.
			System.out
					.println("Comand: java -jar DailyDeliveryByPublisherPropertyChannelWS.jar start_date end_date pubisher_id property_id channel_id ");
			System.out.println("* start_date: 2013-05-01");
			System.out.println("* end_date: 2013-05-01");
			System.out
					.println("* pubisher_id: 0 for all publisher OR 1,2,3 with multi publisher");
			System.out
					.println("* property_id: 0 for all publisher OR 1,2,3 with multi property");
			System.out
					.println("* channle_id: 0 for all publisher OR 1,2,3 with multi channel");
		} else {
			// Arguments map by position to start date, end date, publisher list, property list and
			// channel list.
			DailyDeliveryByPublisherPropertyChannelWS a = new DailyDeliveryByPublisherPropertyChannelWS();
			a.setFull_start_date(args[0]);
			a.setFull_end_date(args[1]);
			a.setP_publisher_id_list(args[2]);
			a.setP_property_id_list(args[3]);
			a.setP_channel_id_list(args[4]);
			a.callService();
		}
	}
}
