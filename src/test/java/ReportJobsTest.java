import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import utils.DailyAdCelNetworkSummaryWS;
import utils.DailyDeliveryByPublisherPropertyChannelWS;

import com.sun.net.httpserver.HttpServer;

public class ReportJobsTest {
	/**
	 * These are the file names the programs write. The summary's name holds one date and the
	 * delivery report's holds its start and end dates. Index 1 is a date no test requests, so it
	 * shows that no other file appears.
	 */
	private static final String[] FILES = { "reportResult.2013-05-02.txt",
			"reportResult.2013-05-07.txt",
			"reportResult.2013-05-01.2013-05-03.txt" };
	private HttpServer server;

	@After
	public void stopServerAndDeleteFiles() {
		if (server != null)
			server.stop(0);
		for (String name : FILES)
			new File(name).delete();
	}

	private static List<String> lines(String name) throws Exception {
		return Files.readAllLines(Paths.get(name));
	}

	@Test
	public void networkSummarySavesTheReportForItsDate() throws Exception {
		server = ViewActionServer.start(80, "webservice",
				"UEFTU1dPUkRfUExBQ0VIT0xERVI=");
		DailyAdCelNetworkSummaryWS.main(new String[] { "2013-05-02" });
		assertEquals(Arrays.asList("solution=Development", "path=webservices",
				"action=DailyAdCelNetworkSummaryWS.xaction",
				"full_date=2013-05-02"), lines(FILES[0]));
		// This shows that only the requested date's file is written.
		assertFalse(new File(FILES[1]).exists());
	}

	@Test
	public void deliverySavesTheReportForItsRangeAndLists() throws Exception {
		server = ViewActionServer.start(80, "webservice",
				"UEFTU1dPUkRfUExBQ0VIT0xERVI=");
		DailyDeliveryByPublisherPropertyChannelWS.main(new String[] {
				"2013-05-01", "2013-05-03", "0", "1,2", "0" });
		assertEquals(Arrays.asList("solution=Development", "path=webservices",
				"action=DailyDeliveryByPublisherPropertyChannelWS.xaction",
				"full_start_date=2013-05-01", "full_end_date=2013-05-03",
				"p_publisher_id_list=0", "p_property_id_list=1,2",
				"p_channel_id_list=0"), lines(FILES[2]));
	}

	@Test
	public void notImplementedKeepsTheBodyOnlyInTheNetworkSummary()
			throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// The declared length of 8 equals the byte count of "no such\n".
			exchange.sendResponseHeaders(501, 8);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("no such\n".getBytes());
			}
		});
		server.start();
		DailyAdCelNetworkSummaryWS.main(new String[] { "2013-05-02" });
		DailyDeliveryByPublisherPropertyChannelWS.main(new String[] {
				"2013-05-01", "2013-05-03", "0", "0", "0" });
		// readAllLines strips the newline, so the summary program kept the 501 body as its report.
		assertEquals(Arrays.asList("no such"), lines(FILES[0]));
		// File.length gives 0 for a missing file too, so this passes whether the delivery file is
		// empty or absent.
		assertEquals(0, new File(FILES[2]).length());
	}

	@Test
	public void deliveryWithFewerThanFiveArgumentsOnlyPrintsUsage()
			throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// This captures stdout so the usage text can be checked. The finally block restores it
		// even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			// These are four arguments, one fewer than the five the delivery test passes.
			DailyDeliveryByPublisherPropertyChannelWS.main(new String[] {
					"2013-05-01", "2013-05-03", "0", "0" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith(
				"Comand: java -jar DailyDeliveryByPublisherPropertyChannelWS.jar "));
		assertFalse(new File(FILES[2]).exists());
	}
}
