package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the taxi company's web services, which can't be had here: the company directory
 * (GetCompanyInfo) and the company's client web service (Client_*), both answering SOAP 1.1 on
 * 127.0.0.1, whatever the path or host the request names. Companies, customers and addresses come
 * from a data file; jobs live in memory. The company's dispatcher moves a job along with
 * GET /dispatch?job=N&status=5&driver=First+Last&plate=P&driverLatitude=..&driverLongitude=..
 *
 * Run: java stubs/service/TaxiWebService.java [port, 8080] [data file, stubs/service/taxi-data.txt]
 */
public class TaxiWebService {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final Map<String, String[]> COLUMNS = Map.of(
			"company", new String[] { "companyName", "contactNumber", "companyLatitude", "companyLongitude", "companyLogoURL" },
			"customer", new String[] { "telephone1", "pkCustomer", "ClientAppEnabled" },
			"address", new String[] { "pkCustomer", "pkAddress", "name", "address1", "addressLatitude", "addressLongitude" });

	private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
	private final List<Map<String, String>> jobs = new ArrayList<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		TaxiWebService service = new TaxiWebService(Path.of(args.length > 1 ? args[1] : "stubs/service/taxi-data.txt"));
		System.out.println("Taxi web service on 127.0.0.1:" + service.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	/** Reads the data file: one record a line, its kind and then its fields (COLUMNS), split by |. */
	public TaxiWebService(Path dataFile) throws IOException {
		COLUMNS.keySet().forEach(kind -> records.put(kind, new ArrayList<>()));
		for (String line : Files.readAllLines(dataFile)) {
			String[] fields = line.split("\\|", -1);
			if (line.startsWith("#") || !COLUMNS.containsKey(fields[0])) {
				continue;
			}
			Map<String, String> record = new LinkedHashMap<>();
			for (int i = 0; i < COLUMNS.get(fields[0]).length; i++) {
				record.put(COLUMNS.get(fields[0])[i], i + 1 < fields.length ? fields[i + 1].trim() : "");
			}
			records.get(fields[0]).add(record);
		}
	}

	/** Listens on 127.0.0.1 at the port (0 for a free one) and answers the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Map<String, String>> jobs() {
		return new ArrayList<>(jobs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		String type = "text/xml; charset=utf-8";
		try {
			if (exchange.getRequestURI().getPath().equals("/dispatch")) {
				type = "text/plain";
				answer = dispatch(exchange.getRequestURI().getRawQuery());
				code = answer == null ? 404 : 200;
				answer = answer == null ? "No such job" : answer;
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Node body = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
						.getElementsByTagNameNS(ENV, "Body").item(0);
				Element operation = firstElement(body.getFirstChild());
				Map<String, String> params = new LinkedHashMap<>();
				for (Element e = firstElement(operation.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
					params.put(e.getLocalName(), e.getTextContent());
				}
				String name = operation.getLocalName();
				String result = answer(name, params, exchange.getRequestHeaders().getFirst("Host"));
				answer = envelope("<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + escape(result)
						+ "</" + name + "Result></" + name + "Response>");
			}
		} catch (Exception e) {
			code = 500;
			answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers one operation with the XML document that the app parses. */
	private synchronized String answer(String operation, Map<String, String> params, String host) {
		List<Map<String, String>> rows = new ArrayList<>();
		Map<String, String> customer = find("customer", "telephone1", params.get("telephone"));
		switch (operation) {
		case "GetCompanyInfo":
			for (Map<String, String> company : records.get("company")) {
				if (company.get("companyName").equals(params.get("strCompanyName"))) {
					Map<String, String> row = new LinkedHashMap<>(company);
					row.put("WebServiceURL", "http://" + host + "/webService/ClientWebService.asmx");
					rows.add(row);
				}
			}
			return dataSet("Table", rows);
		case "Client_GetClientAppEnable":
			rows.add(Map.of("ClientAppEnabled", customer == null ? "false" : customer.get("ClientAppEnabled")));
			return dataSet("Table", rows);
		case "Client_GetCurrentJob":
			for (Map<String, String> job : jobs) {
				if (customer != null && job.get("pkCustomer").equals(customer.get("pkCustomer"))) {
					rows.clear();
					rows.add(withArrivingMessage(job));
				}
			}
			return dataSet("Results", rows);
		case "Client_GetRecentJobs":
			for (Map<String, String> address : records.get("address")) {
				if (customer != null && address.get("pkCustomer").equals(customer.get("pkCustomer"))) {
					Map<String, String> row = new LinkedHashMap<>();
					row.put("address1", address.get("address1"));
					row.put("name", address.get("name"));
					row.put("telephone1", customer.get("telephone1"));
					row.put("fkAddress", address.get("pkAddress"));
					row.put("pkCustomer", customer.get("pkCustomer"));
					row.put("comments", "");
					for (Map<String, String> job : jobs) {
						if (job.get("fkAddress").equals(address.get("pkAddress"))) {
							row.put("comments", job.get("comments"));
						}
					}
					rows.add(row);
				}
			}
			return dataSet("Results", rows);
		case "Client_RequestTaxi":
			Map<String, String> address = find("address", "pkAddress", params.get("intAddress"));
			customer = find("customer", "pkCustomer", params.get("pkCustomer"));
			if (customer != null && address != null && address.get("pkCustomer").equals(customer.get("pkCustomer"))) {
				Map<String, String> job = new LinkedHashMap<>();
				job.put("pkJob", String.valueOf(jobs.size() + 1));
				job.put("pkCustomer", customer.get("pkCustomer"));
				job.put("fkAddress", address.get("pkAddress"));
				job.put("fkJobStatus", "2");
				job.put("address1", address.get("address1"));
				job.put("addressName", address.get("name"));
				job.put("telephone1", customer.get("telephone1"));
				job.put("addressLatitude", address.get("addressLatitude"));
				job.put("addressLongitude", address.get("addressLongitude"));
				job.put("comments", params.getOrDefault("Comments", ""));
				job.put("DriverFirstName", "");
				job.put("DriverLastName", "");
				job.put("LicensePlateNumber", "");
				job.put("driverLatitude", "0");
				job.put("driverLongitude", "0");
				jobs.add(job);
				rows.add(withArrivingMessage(job));
			}
			return dataSet("Results", rows);
		case "Client_CancelTaxi":
			Map<String, String> job = find(jobs, "pkJob", params.get("intJob"));
			if (job != null && !List.of("6", "7", "9").contains(job.get("fkJobStatus"))) {
				job.put("fkJobStatus", "9");
				return "<NewDataSet><Result>" + job.get("pkJob") + "</Result></NewDataSet>";
			}
			return dataSet("Result", rows);
		default:
			throw new IllegalArgumentException("Unknown operation " + operation);
		}
	}

	/** The dispatcher's move: a new status, driver, plate or driver's position for a job. */
	private synchronized String dispatch(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Map<String, String> job = find(jobs, "pkJob", params.get("job"));
		if (job == null) {
			return null;
		}
		if (params.containsKey("driver")) {
			String[] driver = params.get("driver").split(" ", 2);
			job.put("DriverFirstName", driver[0]);
			job.put("DriverLastName", driver.length > 1 ? driver[1] : "");
		}
		for (String[] names : new String[][] { { "status", "fkJobStatus" }, { "plate", "LicensePlateNumber" },
				{ "driverLatitude", "driverLatitude" }, { "driverLongitude", "driverLongitude" } }) {
			if (params.containsKey(names[0])) {
				job.put(names[1], params.get(names[0]));
			}
		}
		return "Job " + job.get("pkJob") + " is at status " + job.get("fkJobStatus");
	}

	private Map<String, String> withArrivingMessage(Map<String, String> job) {
		double lat1 = Math.toRadians(Double.parseDouble(job.get("driverLatitude")));
		double lat2 = Math.toRadians(Double.parseDouble(job.get("addressLatitude")));
		double dLon = Math.toRadians(Double.parseDouble(job.get("addressLongitude")) - Double.parseDouble(job.get("driverLongitude")));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		Map<String, String> row = new LinkedHashMap<>(job);
		row.put("TaxiArrivingMessage", String.format("Your taxi %s, driven by %s %s, is %.1f km away", job.get("LicensePlateNumber"),
				job.get("DriverFirstName"), job.get("DriverLastName"), 12742 * Math.asin(Math.sqrt(a))));
		return row;
	}

	private Map<String, String> find(String kind, String column, String value) {
		return find(records.get(kind), column, value);
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
		return rows.stream().filter(row -> row.get(column).equals(value)).findFirst().orElse(null);
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String dataSet(String rowTag, List<Map<String, String>> rows) {
		StringBuilder xml = new StringBuilder("<NewDataSet>");
		for (Map<String, String> row : rows) {
			xml.append('<').append(rowTag).append('>');
			row.forEach((k, v) -> xml.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>'));
			xml.append("</").append(rowTag).append('>');
		}
		return xml.append("</NewDataSet>").toString();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
