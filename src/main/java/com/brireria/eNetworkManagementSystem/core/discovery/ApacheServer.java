/*
 * Monitors an Apache HTTP server by fetching its /server-status page over HTTP with optional
 * credentials, parsing that HTML line by line into tagged property arrays, and adding recent rows
 * from an activity table in the core database. Each constructor registers sensors and a counter
 * with managers inherited from Plugin, then creates the OSS_MODULE_APACHE_ACTIVITY table with
 * dialect-specific DDL. getMoSpecificData declares the host, port, user and password parameters.
 * loadManagedObjectPropertiesData and testConnection read those same codes back; the first builds
 * its result through getStatus, getServerProperties and getActivityProperties. Every property
 * added through saveAttribute is a four-element array of type, subtype, name and a string, string
 * array or string matrix value.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.HttpSensor;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginApplication;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.module.PluginConnectionTestProvider;
import com.brireria.eNetworkManagementSystem.utils.RawSqlSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.counter.ApacheHttpCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.ApacheHttpSensor;

/**
 * The three dialects declared here match the three branches in initializeSchema; any other
 * database type gets no activity table.
 */
@RawSqlSupport(MySQL = true, Oracle = true, MSSQL = true)
public class ApacheServer extends Plugin implements IPluginApplication, CounterTemplateProvider, MoSpecificDataAware, PluginConnectionTestProvider {

	private static final long serialVersionUID = -2489133012680926628L;
	private static final Logger logger = Logger.getLogger(ApacheServer.class);

	public static final String DEVICE_CLASS = ApacheServer.class.getName();
	/**
	 * The simple class name also names the UI resources passed to the super constructor, giving
	 * "ApacheServer.swf" and "ApacheServerLocale.swf".
	 */
	public static final String DEVICE_TYPE = ApacheServer.class.getSimpleName();
	public static final String JAR_FILE = "apacheserver-module.jar";
	public static final String APPLICATION_NAME = "Apache Server";
	public static final String APPLICATION_DESCRIPTION = "Apache HTTP Server";

	/**
	 * These codes are written by getMoSpecificData and matched again by
	 * loadManagedObjectPropertiesData and testConnection, so changing one here changes which
	 * stored parameter is read.
	 */
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String USER = "user";
	private static final String PASSWORD = "password";

	/**
	 * Manual check against a public server on port 80 with empty credentials; the parsed
	 * properties are discarded and only exceptions are printed.
	 */
	public static void main(String args[]) {
		ArrayList<Object> pluginProperties = new ArrayList<Object>();
		try {
			String status = getStatus("www.apache.org", 80, "", "");
			String statuslines[] = status.split("\n");
			getServerProperties(statuslines, pluginProperties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same three initialization steps as the full constructor, but without passing a core
	 * reference to Plugin.
	 */
	public ApacheServer() {
		initializeSensors();
		initializeCounters();
		initializeSchema();
	}

	/**
	 * Constructor.
	 * 
	 * @param coreReference
	 *            reference to core module.
	 */
	public ApacheServer(ICoreModule coreReference, Class actionResponseDTO, Class payloadDTO) {
		super(APPLICATION_NAME, APPLICATION_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf", "apache_icon.png", "apache_small_icon.png", coreReference);
		// Sensors and counters are registered before the schema step, so their registration does
		// not depend on the database being reachable.
		initializeSensors();
		initializeCounters();
		initializeSchema();
	}

	public void initializeSensors() {
		logger.info("Sensor initialization for: " + getPluginName());
		// Two sensors share the module-specific category: the Apache sensor is keyed by its own
		// name, the generic HTTP sensor by the HTTP type token.
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new ApacheHttpSensor(), ApacheHttpSensor.getName());
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new HttpSensor(), SensorTypeEnum.HTTP.getToken());
		logger.info("Sensor initialization for: " + getPluginName() + " done.");
	}

	public void initializeCounters() {
		logger.info("Counter initialization for: " + getPluginName());
		counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(), new ApacheHttpCounter(), ApacheHttpCounter.getName());
		logger.info("Counter initialization for: " + getPluginName() + " done.");
	}

	/**
	 * Existence is checked first for Oracle and SQL Server by counting catalog rows, while MySQL
	 * relies on IF NOT EXISTS. When sql_activity stays empty, nothing is executed. The connection
	 * is closed in the finally block, so each call uses its own connection.
	 */
	public void initializeSchema() {
		logger.info("Schema initialization for: " + getPluginName());
		String databaseType = getCoreReference().getCoreDatabaseType();
		Connection connection = getCoreReference().getCoreDatabaseConnection();
		try {
			if (connection != null) {
				Statement statement = connection.createStatement();

				try {

					String sql_activity = "";

					// Oracle and MySQL are matched by case-insensitive equality of the whole type
					// string, but SQL Server only by a case-sensitive substring.
					if (databaseType.toUpperCase().compareTo("ORACLE") == 0) {

						// OWNER = USER limits the check to the schema of the connected user, so a
						// same-named table in another schema does not count.
						String ifTableExistsSql = "select count(*) cnt from ALL_ALL_TABLES where TABLE_NAME = 'OSS_MODULE_APACHE_ACTIVITY' AND OWNER = USER";
						ResultSet rs = statement.executeQuery(ifTableExistsSql);

						try {
							if (rs.next()) {
								int cnt = rs.getInt("cnt");
								if (cnt == 0) {
									// Both DDL statements are wrapped in one anonymous PL/SQL
									// block with EXECUTE IMMEDIATE, so a single execute call
									// creates the table and adds the primary key.
									sql_activity = "BEGIN " + "EXECUTE IMMEDIATE '" + "CREATE TABLE OSS_MODULE_APACHE_ACTIVITY (" + "ID NUMBER NOT NULL," + "MO_ID NUMBER NOT NULL, "
											+ "VHOST VARCHAR2(100) NOT NULL, " + "REQUEST VARCHAR2(100) NOT NULL, " + "REQ_MIN_TIME NUMBER NULL, " + "REQ_MAX_TIME NUMBER NULL, "
											+ "REQ_TIME NUMBER NULL, " + "REQ_TRANSFER NUMBER NULL, " + "REQ_COUNT NUMBER NULL, " + "UPDATE_DATE TIMESTAMP(6) NOT NULL" + ")'; "
											+ "EXECUTE IMMEDIATE '" + "ALTER TABLE OSS_MODULE_APACHE_ACTIVITY ADD CONSTRAINT OSS_MODULE_APACHE_ACTIVITY_PK PRIMARY KEY (ID)" + "';" + "END;";
								}
							}
						} finally {
							if (rs != null)
								rs.close();
						}

					} else if (databaseType.contains("SQL Server")) { // sprawdz dla MSSQL

						String ifTableExistsSql = "select count(*) cnt from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'OSS_MODULE_APACHE_ACTIVITY'";
						ResultSet rs = statement.executeQuery(ifTableExistsSql);

						try {
							if (rs.next()) {
								int cnt = rs.getInt("cnt");
								if (cnt == 0) {
									// SQL Server generates ID through IDENTITY and also gets an
									// index on MO_ID, the column getActivityProperties filters on;
									// both statements run as one batch.
									sql_activity = "CREATE TABLE OSS_MODULE_APACHE_ACTIVITY (" + "ID NUMERIC IDENTITY(1,1) PRIMARY KEY, " + "MO_ID NUMERIC NOT NULL, " + "VHOST NVARCHAR(100) NOT NULL, "
											+ "REQUEST NVARCHAR(100) NOT NULL, " + "REQ_MIN_TIME NUMERIC NULL, " + "REQ_MAX_TIME NUMERIC NULL, " + "REQ_TIME NUMERIC NULL, " + "REQ_TRANSFER NUMERIC NULL, "
											+ "REQ_COUNT NUMERIC NULL, " + "UPDATE_DATE DATETIME NOT NULL); " + "CREATE INDEX IDX_MAA_MO_ID on OSS_MODULE_APACHE_ACTIVITY(MO_ID)";
								}
							}
						} finally {
							if (rs != null)
								rs.close();
						}

					} else if (databaseType.toUpperCase().compareTo("MYSQL") == 0) { // dla mysql
						// No catalog query is needed here because IF NOT EXISTS makes the
						// statement a no-op when the table is already present.
						sql_activity = "CREATE TABLE IF NOT EXISTS OSS_MODULE_APACHE_ACTIVITY (" + "ID BIGINT NOT NULL auto_increment," + "MO_ID BIGINT NOT NULL, " + "VHOST VARCHAR(100) NOT NULL, "
								+ "REQUEST VARCHAR(100) NOT NULL, " + "REQ_MIN_TIME float NULL, " + "REQ_MAX_TIME float NULL, " + "REQ_TIME float NULL, " + "REQ_TRANSFER float NULL, "
								+ "REQ_COUNT bigint(20) NULL, " + "UPDATE_DATE TIMESTAMP NOT NULL, " + "PRIMARY KEY (ID));";
					}

					// An empty string means the table already exists or the dialect is
					// unrecognised.
					if (sql_activity.length() > 0) {
						statement.execute(sql_activity);

					}
				} finally {
					statement.close();
				}
			}
		} catch (Throwable e) {
			// Any failure, whether from SQL or from DDL, is only logged under this message and not
			// rethrown, so plugin construction still completes.
			logger.error("Tables managed by Apache module already exists: " + e.getMessage());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e1) {
					logger.info("The connection could not be closed: " + e1.getMessage());
				}
			}
		}
		logger.info("Schema initialization for: " + getPluginName() + " done.");
	}// initializeSchema()

	/**
	 * The IP argument is not used; the returned plugin is bound to the same core, and its
	 * constructor repeats the schema check, which skips creation when the table exists.
	 */
	public ApacheServer discoverDevice(String undiscoveredDeviceIP) {
		return new ApacheServer(getCoreReference(), null, null);
	}

	public static boolean pluginInitialize() {
		return true;
	}

	public static boolean pluginFinalize() {
		return true;
	}

	public String getDeviceClass() {
		return DEVICE_CLASS;
	}

	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	public String getJarFile() {
		return JAR_FILE;
	}

	/**
	 * The order values are 1, 2, 6 and 7. Host defaults to the "%IP%" placeholder and port to
	 * "80". User and password default to empty with config "EMPTY", and the password is flagged
	 * for masked display. Name and code are equal so the constants match on read-back.
	 */
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO param = new ManagedObjectSpecificDataDTO();

		param.setDataOrder(1);
		param.setName(HOST);
		param.setCode(HOST);
		param.setValue("%IP%");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(2);
		param.setName(PORT);
		param.setCode(PORT);
		param.setValue("80");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(6);
		param.setName(USER);
		param.setCode(USER);
		param.setValue("");
		param.setConfig("EMPTY");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(7);
		param.setName(PASSWORD);
		param.setCode(PASSWORD);
		param.setValue("");
		param.setConfig("EMPTY");
		param.setDisplayAsPassword(true);
		result.add(param);

		return result;
	}

	public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
		logger.info("Load ManagedObject Properties Data");
		ArrayList<Object> pluginProperties = new ArrayList<Object>();
		Long mo_id = managedObject.getId();
		String host = "";
		// Port stays 80 when no port parameter exists or its value does not parse; for example
		// "8o80" falls back to 80.
		Integer port = 80;
		String pass = "";
		String user = "";
		String status = "";
		String[] statuslines;

		// Parameters are looked up by managed-object id. Unknown codes are ignored, and for a
		// repeated code the last value read wins.
		Collection<ManagedObjectSpecificDataDTO> applicationProperties = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());
		for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
			if (HOST.equals(mosdDTO.getCode())) {
				host = mosdDTO.getValue();
			} else if (PORT.equals(mosdDTO.getCode())) {
				try {
					port = Integer.parseInt(mosdDTO.getValue());
				} catch (Throwable t) {
					port = 80;
				}
			} else if (USER.equals(mosdDTO.getCode())) {
				user = mosdDTO.getValue();
			} else if (PASSWORD.equals(mosdDTO.getCode())) {
				pass = mosdDTO.getValue();
			}
		}
		// Activity rows are read only after the status page has been fetched and parsed. On any
		// failure, properties gathered so far are kept and an entry {"error", "", "http", message}
		// is appended.
		try {
			status = getStatus(host, port, user, pass);
			statuslines = status.split("\n");
			getServerProperties(statuslines, pluginProperties);
			getActivityProperties(mo_id, pluginProperties);
		} catch (Throwable t) {
			logger.error("Load Apache HTTP Server properties error: " + t.getMessage());
			saveAttribute("error", "http", t.getMessage(), pluginProperties);
		}
		logger.info("Load Apache HTTP Server properties data - DONE");
		return pluginProperties;
	}

	/**
	 * Null user or password become empty strings before the credentials are registered for this
	 * host and port. Any status other than 200 throws with the status text, so a 403 gives
	 * "Forbidden". releaseConnection runs in finally, on success and failure alike.
	 */
	public static String getStatus(String host, int port, String user, String password) throws Exception {
		String result = "";
		if (user == null)
			user = "";
		if (password == null)
			password = "";
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod("http://" + host + ":" + port + "/server-status");
		try {
			client.getState().setCredentials(new AuthScope(host, port, AuthScope.ANY_HOST), new UsernamePasswordCredentials(user, password));
			get.setDoAuthentication(true);

			int returnCode = client.executeMethod(get);
			if (returnCode != HttpStatus.SC_OK) {
				throw new Exception(HttpStatus.getStatusText(returnCode));
			}
			result = get.getResponseBodyAsString();
		} finally {
			get.releaseConnection();
		}

		return result;
	}

	// Parser methods
	private static void getServerProperties(String[] status, ArrayList<Object> pluginProperties) throws Exception {
		// The stages run forward only. Definition lines are read until a pre tag starts the
		// scoreboard, the closing pre tag hands over to the request table, and a bare "</table>"
		// line ends parsing, after which the remaining lines are skipped.
		final int SERVER_STAGE = 0, SCOREBOARD_STAGE = 1, TABLE_STAGE = 2, END_STAGE = 3;
		int stage = SERVER_STAGE;
		String scoreboard = "";
		String tableline = "";
		try {
			for (int i = 0; i < status.length; i++) {
				String line = status[i];
				if (stage == SERVER_STAGE) {
					line = line.replace("<dt>", "");
					line = line.replace("</dt>", "");
					line = line.replace("<br>", "");
					if (line.indexOf("Server Version:") >= 0) {
						// The value is everything after the first ": ", so the prefix text before
						// it never needs to match exactly.
						String paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "version", paramValue, pluginProperties); // server version
					} else if (line.indexOf("Server Built:") >= 0) {
						String paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "built", paramValue, pluginProperties); // server built
					} else if (line.indexOf("Restart Time:") >= 0) {
						String paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "restart", paramValue, pluginProperties); // restart time
					} else if (line.indexOf("Parent Server") >= 0) {
						String paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "generation", paramValue, pluginProperties); // server generation
					} else if (line.indexOf("Server uptime:") >= 0) {
						// For example "Server uptime: 3 days 2 hours" saves "3 days 2 hours".
						String paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "uptime", paramValue, pluginProperties); // server uptime
					} else if (line.indexOf("Total accesses:") >= 0) {
						// One line holds two values: "Total accesses: 120 - Total Traffic: 4.5 MB"
						// saves total_accesses "120", then cuts past " - " and saves total_traffic
						// "4.5 MB".
						String paramValue = line.substring(line.indexOf(": ") + 2, line.indexOf(" - "));
						saveAttribute("server", "total_accesses", paramValue, pluginProperties); // total accesses
						line = line.substring(line.indexOf(" - ") + 3);
						paramValue = line.substring(line.indexOf(": ") + 2);
						saveAttribute("server", "total_traffic", paramValue, pluginProperties); // total traffic
					} else if (line.indexOf("CPU Usage:") >= 0) {
						// Skips to after the first " - " and keeps the text before "%". For
						// example ".0123% CPU load" saves ".0123". A value that is not numeric
						// becomes "0", and a line without "%" saves nothing.
						line = line.substring(line.indexOf(" - ") + 3);
						if (line.indexOf("%") > -1) {
							String paramValue = line.substring(0, line.indexOf("%"));
							try {
								Float.parseFloat(paramValue);
							} catch (Exception e) {
								paramValue = "0";
							}
							saveAttribute("server", "cpu", paramValue, pluginProperties); // cpu usage
						}
					} else if (line.indexOf("requests/sec") >= 0) {
						// Values keep their units. "1.2 requests/sec - 3.4 kB/second - 2.8
						// kB/request" saves requests_time "1.2 requests/sec", transfer_time "3.4
						// kB/second" and transfer_requests "2.8 kB/request".
						String paramValue = line.substring(0, line.indexOf(" - "));
						saveAttribute("server", "requests_time", paramValue, pluginProperties); // requests per second or minute
						line = line.substring(line.indexOf(" - ") + 3);
						paramValue = line.substring(0, line.indexOf(" - "));
						saveAttribute("server", "transfer_time", paramValue, pluginProperties); // transfer per second or minute
						line = line.substring(line.indexOf(" - ") + 3);
						paramValue = line;
						saveAttribute("server", "transfer_requests", paramValue, pluginProperties); // mean bytes per request

					} else if (line.indexOf("requests currently being processed") >= 0) {
						// "5 requests currently being processed, 10 idle workers" gives requests
						// "5" and idles "10"; idles come from the last part, so Apache 2.4's
						// ", 0 workers gracefully restarting, 4 idle workers" gives "4".
						String paramValue = line.substring(0, line.indexOf(" "));
						saveAttribute("server", "requests", paramValue, pluginProperties); // number of current requests
						line = line.substring(line.lastIndexOf(", ") + 2);
						paramValue = line.substring(0, line.indexOf(" "));
						saveAttribute("server", "idles", paramValue, pluginProperties); // number of idle threads

					} else if (line.startsWith("</dl><pre>") || line.toUpperCase().startsWith("<PRE>")) {
						stage = SCOREBOARD_STAGE;
						line = line.replace("</dl><pre>", "");
						line = line.replace("<PRE>", "");
						line = line.replace("<pre>", "");
						scoreboard = line;
					}
				} else if (stage == SCOREBOARD_STAGE) {
					// Scoreboard lines are joined with no separator, and counting happens once,
					// when the closing tag arrives.
					if (!line.toUpperCase().startsWith("</PRE>")) {
						scoreboard = scoreboard + line;
					} else {
						parseScoreboard(scoreboard, pluginProperties); // server scoreboard
						stage = TABLE_STAGE;
					}
				} else if (stage == TABLE_STAGE) {
					// A table row may span lines. "<tr" starts a new buffer, non-blank lines are
					// appended while a buffer is open, and a line ending in "</tr>" flushes the
					// buffer as one record.
					if (line.compareTo("</table>") != 0) {
						if (line.startsWith("<tr")) {
							tableline = line;
						} else if (tableline.length() > 0 && line.trim().length() > 0) {
							tableline = tableline + line;
						}
						if (line.endsWith("</tr>") && tableline.length() > 0) {
							parseTableRecord(tableline, pluginProperties); // server apache_request_list
							tableline = "";
						}
					} else {
						stage = END_STAGE;
					}
				}
			}
		} catch (Throwable t) {
			// Any runtime error, such as a substring index of -1 when " - " is missing, is logged
			// and replaced by a generic exception, so the caller records only "Error in Apache
			// parser".
			logger.error(t, t);
			throw new Exception("Error in Apache parser");
		}

	}

	/**
	 * Stores the newest activity rows for this managed object as one matrix under
	 * "server"/"activity". Because executeQuery returns null on failure, that matrix value can be
	 * null.
	 */
	private void getActivityProperties(Long mo_id, ArrayList<Object> pluginProperties) {
		String[][] resultTab = null;
		Connection connection = getCoreReference().getCoreDatabaseConnection();
		try {
			resultTab = executeQuery(connection, "SELECT VHOST,REQUEST,REQ_TIME,REQ_MIN_TIME,REQ_MAX_TIME,REQ_TRANSFER,REQ_COUNT,UPDATE_DATE FROM OSS_MODULE_APACHE_ACTIVITY WHERE MO_ID=" + mo_id
					+ " ORDER BY UPDATE_DATE DESC");
			saveAttribute("server", "activity", resultTab, pluginProperties); // server activity
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.info("The connection could not be closed: " + e.getMessage());
			}
		}
	}

	/**
	 * Each character is counted in exactly one bucket, and anything unrecognised goes to other.
	 * The slots are stored in a fixed order, from open at index 0 through other at index 11, and
	 * that order differs from the declaration order below. For example "_W_." gives open 1,
	 * waiting 2 and sending 1.
	 */
	private static void parseScoreboard(String scoreboard, ArrayList<Object> pluginProperties) {
		String[] scoreboardTable = new String[12];
		// count the worker states shown in the scoreboard
		int waiting = 0;
		int starting = 0;
		int reading = 0;
		int sending = 0;
		int keepalive = 0;
		int dnslookup = 0;
		int closing = 0;
		int logging = 0;
		int finishing = 0;
		int idle = 0;
		int open = 0;
		int other = 0;

		for (int i = 0; i < scoreboard.length(); i++) {
			char x = scoreboard.charAt(i);
			if (x == '.') {
				open++;
			} else if (x == '_') {
				waiting++;
			} else if (x == 'W') {
				sending++;
			} else if (x == 'C') {
				closing++;
			} else if (x == 'S') {
				starting++;
			} else if (x == 'R') {
				reading++;
			} else if (x == 'K') {
				keepalive++;
			} else if (x == 'D') {
				dnslookup++;
			} else if (x == 'L') {
				logging++;
			} else if (x == 'G') {
				finishing++;
			} else if (x == 'I') {
				idle++;
			} else {
				other++;
			}
		}
		scoreboardTable[0] = String.valueOf(open);
		scoreboardTable[1] = String.valueOf(waiting);
		scoreboardTable[2] = String.valueOf(sending);
		scoreboardTable[3] = String.valueOf(closing);
		scoreboardTable[4] = String.valueOf(starting);
		scoreboardTable[5] = String.valueOf(reading);
		scoreboardTable[6] = String.valueOf(keepalive);
		scoreboardTable[7] = String.valueOf(dnslookup);
		scoreboardTable[8] = String.valueOf(logging);
		scoreboardTable[9] = String.valueOf(finishing);
		scoreboardTable[10] = String.valueOf(idle);
		scoreboardTable[11] = String.valueOf(other);
		saveAttribute("server", "scoreboard", scoreboardTable, pluginProperties);
	}

	/**
	 * Handles two row layouts, and any other row is split as it stands. In the first, tags are
	 * stripped so only "</td>" separates cells. In the second, every opening cell tag becomes
	 * "</td>" and substring(5) drops the leading one. For example `<tr
	 * bgcolor="#ffffff"><td>0-0</td><td>123</td></tr>` becomes "0-0</td></td>123</td>" and splits
	 * into ["0-0", "", "123"], because split drops trailing empty strings.
	 */
	private static void parseTableRecord(String record, ArrayList<Object> pluginProperties) {
		if (record.startsWith("<tr><td><b>")) {
			record = record.replace("<tr>", "");
			record = record.replace("</tr>", "");
			record = record.replace("<b>", "");
			record = record.replace("</b>", "");
			record = record.replace("<td>", "");
			record = record.replace("<td nowrap>", "");
		} else if (record.startsWith("<tr bgcolor=")) {
			record = record.replace("<tr bgcolor=\"#ffffff\">", "");
			record = record.replace("</tr>", "");
			record = record.replace("<b>", "");
			record = record.replace("</b>", "");
			record = record.replace("<font face=\"Arial,Helvetica\" size=\"-1\">", "");
			record = record.replace("</font>", "");
			record = record.replace("<td nowrap>", "<td>");
			record = record.replace("<td>", "</td>");
			record = record.substring(5);
		}
		String[] values = record.split("</td>");
		saveAttribute("server", "request_list", values, pluginProperties);
	}

	// default savevalue
	private static void saveAttribute(String paramType, String paramName, String paramValue, Collection<Object> pluginProperties) {
		// The two-name overloads pass an empty subtype, so every entry keeps the same
		// four-position layout.
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	// additional subtype for attribute
	private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue, Collection<Object> pluginProperties) {
		// Consumers read position 0 as type, 1 as subtype, 2 as name and 3 as the value.
		String[] data = { paramType, paramSubType, paramName, paramValue };
		pluginProperties.add(data);
	}

	// array to save property array (for tables etc)
	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues, Collection<Object> pluginProperties) {
		// Same layout, with a row of values such as the scoreboard counts or table cells in
		// position 3.
		Object[] data = { paramType, paramSubType, paramName, paramValues };
		pluginProperties.add(data);
	}

	// default array save
	private static void saveAttribute(String paramType, String paramName, String[] paramValue, Collection<Object> pluginProperties) {
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	// matrix save for dbdata
	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[][] paramValues, Collection<Object> pluginProperties) {
		// Same layout, with a row-by-column matrix of database values in position 3.
		Object[] data = { paramType, paramSubType, paramName, paramValues };
		pluginProperties.add(data);
	}

	// default matrix save
	private static void saveAttribute(String paramType, String paramName, String[][] paramValue, Collection<Object> pluginProperties) {
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	/**
	 * No counter templates are supplied; both methods return null rather than an empty collection.
	 */
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		return null;
	}

	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		return null;
	}

	/**
	 * Returns the rows as strings, reading column indexes 1 through n, capped at 100 rows. It
	 * returns an empty array when there are no rows and null when anything fails, with the failure
	 * logged only at debug level.
	 */
	private static String[][] executeQuery(Connection connection, String query) {
		logger.debug("Apache HTTP Server activity: " + query);

		Statement statement = null;
		ResultSet rs = null;
		String[][] result = null;
		ArrayList<String[]> rows = new ArrayList<String[]>();

		try {
			try {
				statement = connection.createStatement();
				statement.setMaxRows(100); // maximum 100 result rows
				statement.execute(query);
				rs = statement.getResultSet();
				logger.debug("Apache HTTP Server activity executed: number of rows = " + rows.size());

				int columnCount = rs.getMetaData().getColumnCount();

				while (rs.next()) {
					String[] data = new String[columnCount];
					for (int i = 0; i < columnCount; i++) {
						data[i] = rs.getString(i + 1);
					}
					rows.add(data);
				}
				// Copies the list into an exact-size array so callers can iterate over rows
				// directly.
				int size = rows.size();
				result = new String[size][];
				for (int i = 0; i < size; i++) {
					result[i] = rows.get(i);
				}
			} finally {
				if (statement != null)
					statement.close();
				if (rs != null)
					rs.close();
			}
		} catch (Throwable e) {
			logger.debug("Can not execute query: " + query + ". " + e.getMessage());
		}

		return result;
	}

	/**
	 * Parses parameters the same way as loadManagedObjectPropertiesData and sends the same request
	 * as getStatus, but never throws. It returns either the success text or a failure message, for
	 * example "...HTTP GET method returned: Unauthorized" for a 401. The response body is not
	 * read.
	 */
	public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters) {

		String result = "Connection was successfully verified.";
		String host = "";
		Integer port = 80;
		String pass = "";
		String user = "";

		for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
			if (HOST.equals(mosdDTO.getCode())) {
				host = mosdDTO.getValue();
			} else if (PORT.equals(mosdDTO.getCode())) {
				try {
					port = Integer.parseInt(mosdDTO.getValue());
				} catch (Throwable t) {
					port = 80;
				}
			} else if (USER.equals(mosdDTO.getCode())) {
				user = mosdDTO.getValue();
			} else if (PASSWORD.equals(mosdDTO.getCode())) {
				pass = mosdDTO.getValue();
			}
		}
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod("http://" + host + ":" + port + "/server-status");
		try {
			client.getState().setCredentials(new AuthScope(host, port, AuthScope.ANY_HOST), new UsernamePasswordCredentials(user, pass));
			get.setDoAuthentication(true);

			int returnCode = client.executeMethod(get);
			if (returnCode != HttpStatus.SC_OK) {
				result = "Connection verification failed for Apache Server. HTTP GET method returned: " + HttpStatus.getStatusText(returnCode);
			}
		} catch (HttpException e) {
			logger.error("Protocol exception: " + e.getMessage());
			result = "Connection verification failed for Apache Server: " + e.getMessage();
		} catch (Throwable t) {
			logger.error("Other error: " + t.getMessage());
			result = "Connection verification failed for Apache Server: " + t.getMessage();
		} finally {
			get.releaseConnection();
		}

		return result;
	}
}
