/*
 * Measures how long an Apache server takes to serve its HTML status page and can also keep running
 * totals for the requests that page lists. probe sets MO_ID and times a GET of server-status
 * through getHttpResult. Unless a single sample is asked for, it then passes the body to
 * parseActivity, which splits each row of the first table into cells with parseRequest.
 * saveActivity then adds each kept row to OSS_MODULE_APACHE_ACTIVITY, keyed by MO_ID, virtual host
 * and request. coreReference must be set through setCoreReference before any probe that saves
 * activity, and the value returned is the elapsed time in milliseconds.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.brireria.eNetworkManagementSystem.utils.RawSqlSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Sensor measuring the response time of the Apache server status page and storing its request activity
 */
@RawSqlSupport(MySQL = true, Oracle = true)
public class ApacheHttpSensor implements SensorProbingModule, CoreReferenceRequired, SelfDescribing {

    private static final long serialVersionUID = 3314998476682109278L;
    private static final Logger logger = Logger.getLogger(ApacheHttpSensor.class);
    /**
     * Source of the database connection and its type; it is null until setCoreReference is called,
     * and saveActivity dereferences it.
     */
    private ICoreModule coreReference = null;
    private static final String sensorName = "Apache";
    /**
     * Upper-cased database type, refreshed on each saveActivity call and used to pick the SQL
     * dialect.
     */
    private String databaseType = "";
    /**
     * Managed object that saved activity rows belong to; probe writes it and saveActivity reads it
     * during the same call.
     */
    private Long MO_ID = 0L;

    public static String getName() {
        return sensorName;
    }

    /**
     * {@inheritDoc}
     */
    public CredentialType getCredentialType() {
        return CredentialType.NO_CREDENTIAL;
    }

    /**
     * {@inheritDoc}
     */
    public void setCoreReference(ICoreModule coreReference) {
        this.coreReference = coreReference;
    }

    /**
     * {@inheritDoc}
     */
    public ICoreModule getCoreReference() {
        return coreReference;
    }

    /**
     * {@inheritDoc}
     */
    public Float probe(DeviceDTO device, Long parentMoId, Map<String, Object> params, Integer timeout, boolean discoveryLauncher, boolean acquireSingleSample) throws TimeoutException {
        long start = 0;
        long timeElapsed = 0;
        Integer port_nr;
        String host = (String) params.get("host");
        String port = (String) params.get("port");
        String user = (String) params.get("user");
        String pass = (String) params.get("password");
        // Kept on the instance because saveActivity reads the field rather than taking it as an
        // argument.
        this.MO_ID = parentMoId;
        logger.debug("Apache sensor: MO_ID = " + this.MO_ID);
        try {
            // A missing or non-numeric port, including null, falls back to 80.
            port_nr = Integer.parseInt(port);
        } catch (Throwable e) {
            port_nr = 80;
        }
        if (user == null) {
            user = "";
        }
        if (pass == null) {
            pass = "";
        }

        try {
            // Timing starts before the request, so the value includes connecting and reading the
            // whole body.
            start = System.currentTimeMillis();
            // The plain server-status page is HTML, unlike the ?auto form the counter module
            // reads; parseActivity works on its table markup.
            String status = getHttpResult(host, port_nr, user, pass, "server-status");

            // When activity is saved, parsing and all database work fall inside the timed span,
            // because timeElapsed is taken after them.
            if (!acquireSingleSample) {
                ArrayList<Object> activityProperties = new ArrayList<Object>();
                parseActivity(status, activityProperties);
                saveActivity(activityProperties);
            }

            timeElapsed = (System.currentTimeMillis() - start);
        } catch (Throwable t) {
            // Any failure, including a non-200 status or a parse error, is rethrown as
            // VxGeneralException and no time is returned.
            throw new VxGeneralException(t.getMessage(), t.getCause());
        }
        // A response faster than the clock's resolution measures 0; raising it to 1 keeps a
        // successful probe from returning 0.
        if (timeElapsed == 0) {
            timeElapsed = 1;
        }
        return Float.valueOf(timeElapsed);
    }

    public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
        return null;
    }

    @Override
    public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {

        ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
        result.setCredentialType(getCredentialType());
        result.setName(getName());
        result.setType(getName());
        if (populateParameters) {
            Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
            // An empty list is published: the sensor declares no parameters here, although probe
            // reads host, port, user and password from params.
            result.setParameters(params);
        }

        return result;
    }

    public String validateParam(String paramName, Object paramValue) {
        // Returns the hash code of the parameter name whatever the value is; a null name throws
        // NullPointerException.
        return String.valueOf(paramName.hashCode());
    }

    /**
     * Retrieve URL with statistics from Apache server
     * @return String with Apache statistics
     * @throws Exception when the server does not answer with HTTP 200
     */
    public static String getHttpResult(String host, int port, String user, String password, String command) throws Exception {
        String result = "";
        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod("http://" + host + ":" + port + "/" + command);
        try {
            // Credentials are scoped to this host and port; setDoAuthentication lets the client
            // answer the server's challenge with them.
            client.getState().setCredentials(new AuthScope(host, port, AuthScope.ANY_HOST), new UsernamePasswordCredentials(user, password));
            get.setDoAuthentication(true);
            int returnCode = client.executeMethod(get);
            // Any status other than 200, including redirects, ends in an Exception carrying the
            // status text, such as Unauthorized for 401.
            if (returnCode != HttpStatus.SC_OK) {
                throw new Exception(HttpStatus.getStatusText(returnCode));
            }
            result = get.getResponseBodyAsString();
        } finally {
            // Releasing in finally returns the connection even when the request or the status
            // check throws.
            get.releaseConnection();
        }
        return result;
    }

    /**
     * Parser to extract statistics about HTTP activity from Apache server statistics page
     * @param status String with Apache statistics page
     * @param properties ArrayList with table rows
     * @throws Exception when the page cannot be parsed
     */
    private void parseActivity(String status, ArrayList<Object> properties) throws Exception {
        // stage counts lines that start with <table. A value of 1 means inside the first table; a
        // second <table line pushes it to 2, and rows are no longer handled.
        int stage = 0;
        String tableline = "";

        try {
            String[] lines = status.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.startsWith("<table")) {
                    stage++;
                }
                if (stage == 1) {
                    // Only a line that is exactly </table> closes the table. The loop stops there,
                    // so later tables are never read.
                    if (line.compareTo("</table>") == 0) {
                        stage++;
                        break;
                    }
                    // A row can span several lines: a <tr line starts it, and later non-blank
                    // lines are appended until one ends with </tr>. A row written on one line is
                    // started and finished in the same pass.
                    if (line.startsWith("<tr")) {
                        tableline = line;
                    } else if (tableline.length() > 0) {
                        if (line.trim().length() > 0) {
                            tableline += line;
                        }
                    }
                    if (line.endsWith("</tr>") && tableline.length() > 0) {
                        parseRequest(tableline, properties);
                        // Clearing the accumulator after each row lets the next <tr line start
                        // fresh.
                        tableline = "";
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and replaced by a generic exception. Because it propagates to
            // probe, saveActivity is not reached and rows collected so far are not stored.
            logger.error("Error in Apache parser: " + e.getMessage());
            throw new Exception("Error in Apache parser");
        }
    }

    /**
     * Parser to extract statistics about HTTP requests from each line of table from Apache statistics page
     * @param record String with single line of table when HTTP request statistics are stored
     * @param properties ArrayList with parsed line
     */
    private void parseRequest(String record, ArrayList<Object> properties) {

        // Rows whose first cell is bold are stripped of tags so that only cell texts separated by
        // </td> remain. For example, <tr><td><b>0-0</b></td><td>123</td></tr> becomes
        // 0-0</td>123</td> and splits into 0-0 and 123.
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
        // Rows matching neither prefix are split as they are. split drops trailing empty strings,
        // so a final </td> adds no empty cell.
        String[] values = record.split("</td>");

        // Each row is stored as a String array, which saveActivity casts back.
        properties.add(values);
    }

    /**
     * Save parsed statistics about HTTP requests
     * @param properties ArrayList with parsed line
     * @throws Exception when the statements cannot be prepared
     */
    private void saveActivity(ArrayList<Object> properties) throws Exception {
        Connection connection;

        // The connection obtained here belongs to this method and is closed in its finally block.
        connection = coreReference.getCoreDatabaseConnection();
        databaseType = coreReference.getCoreDatabaseType().toUpperCase();

        String selectString = "";
        String updateString = "";
        String insertString = "";
        // The dialects differ in how the ID is produced and which function stamps UPDATE_DATE.
        // Oracle uses HIBERNATE_SEQUENCE.nextval with SYSDATE, MySQL passes NULL for ID with
        // SYSDATE(), and SQL Server omits ID with GETDATE(). The placeholders keep the same order
        // in all three, so one set of bindings serves every dialect. Oracle and MySQL need an
        // exact name match, while SQL Server only needs the name to contain the phrase.
        if (this.databaseType.compareTo("ORACLE") == 0) {
            selectString = "SELECT * FROM OSS_MODULE_APACHE_ACTIVITY a WHERE MO_ID= ? AND VHOST= ? AND REQUEST= ? ";
            updateString = "UPDATE OSS_MODULE_APACHE_ACTIVITY SET REQ_TIME= ? ,REQ_MIN_TIME= ? ,REQ_MAX_TIME= ? "
                    + ",REQ_COUNT= ? ,REQ_TRANSFER= ? ,UPDATE_DATE=SYSDATE WHERE ID= ? ";
            insertString = "INSERT INTO OSS_MODULE_APACHE_ACTIVITY (ID,MO_ID,VHOST,REQUEST,REQ_TIME,REQ_MIN_TIME,REQ_MAX_TIME,REQ_COUNT,REQ_TRANSFER,UPDATE_DATE) "
                    + "VALUES (HIBERNATE_SEQUENCE.nextval, ? , ? , ? , ? , ? , ? , ? , ? , SYSDATE)";
        } else if (this.databaseType.compareTo("MYSQL") == 0) {
            selectString = "SELECT * FROM OSS_MODULE_APACHE_ACTIVITY a WHERE MO_ID= ? AND VHOST= ? AND REQUEST= ? ";
            updateString = "UPDATE OSS_MODULE_APACHE_ACTIVITY SET REQ_TIME= ? ,REQ_MIN_TIME= ? ,REQ_MAX_TIME= ? "
                    + ",REQ_COUNT= ? ,REQ_TRANSFER= ? ,UPDATE_DATE=SYSDATE() WHERE ID= ? ";
            insertString = "INSERT INTO OSS_MODULE_APACHE_ACTIVITY (ID,MO_ID,VHOST,REQUEST,REQ_TIME,REQ_MIN_TIME,REQ_MAX_TIME,REQ_COUNT,REQ_TRANSFER,UPDATE_DATE) "
                    + "VALUES (NULL, ? , ? , ? , ? , ? , ? , ? , ? , SYSDATE())";
        } else if (this.databaseType.contains("SQL SERVER")) {
            selectString = "SELECT * FROM OSS_MODULE_APACHE_ACTIVITY a WHERE MO_ID= ? AND VHOST= ? AND REQUEST= ? ";
            updateString = "UPDATE OSS_MODULE_APACHE_ACTIVITY SET REQ_TIME= ? ,REQ_MIN_TIME= ? ,REQ_MAX_TIME= ? "
                    + ",REQ_COUNT= ? ,REQ_TRANSFER= ?, UPDATE_DATE=GETDATE() WHERE ID= ? ";
            insertString = "INSERT INTO OSS_MODULE_APACHE_ACTIVITY (MO_ID,VHOST,REQUEST,REQ_TIME,REQ_MIN_TIME,REQ_MAX_TIME,REQ_COUNT,REQ_TRANSFER, UPDATE_DATE) "
                    + "VALUES ( ? , ? , ? , ? , ? , ? , ? , ?, GETDATE())";
        }

        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        PreparedStatement insertStatement = null;

        try {
            // Statements are prepared once and reused for every row. A failure here propagates out
            // of saveActivity, while failures inside the loop do not.
            selectStatement = connection.prepareStatement(selectString);
            updateStatement = connection.prepareStatement(updateString);
            insertStatement = connection.prepareStatement(insertString);

            for (int i = 0; i < properties.size(); i++) {
                try {
                    String[] request = (String[]) properties.get(i);

                    // Stays true only if every needed cell is present and parses, and the row is
                    // not filtered out below.
                    boolean checkConditions = true;
                    String request_mode = null;
                    String request_vhost = null;
                    String request_url = null;
                    Float request_transfer = null;
                    Long request_time = null;
                    Long request_min_time = null;
                    Long request_max_time = null;
                    Long request_count = null;

                    //check conditions for request, if needed to save
                    try {
                        // Cell positions used: 3 mode, 6 time, 8 transfer, 13 vhost, 14 request. A
                        // row that is too short, or whose time or transfer is not a number, is
                        // skipped.
                        request_mode = request[3];
                        request_vhost = request[13];
                        request_url = request[14];
                        request_time = Long.valueOf(request[6]);
                        request_transfer = Float.valueOf(request[8]);
                        // A single sample is its own minimum and maximum with a count of 1, which
                        // is exactly what a new row is inserted with.
                        request_min_time = request_time;
                        request_max_time = request_time;
                        request_count = Long.valueOf(1);
                        // Rows in mode . or R are not stored, nor are requests for the status page
                        // itself, so the sensor's own polling is left out of the totals.
                        if ((request_mode.compareTo(".") == 0) || (request_mode.compareTo("R") == 0) || (request_url.contains("server-status"))) {
                            checkConditions = false;
                        }
                    } catch (Throwable t) {
                        checkConditions = false;
                    }
                    if (checkConditions) {
                        selectStatement.setLong(1, MO_ID);
                        selectStatement.setString(2, request_vhost);
                        selectStatement.setString(3, request_url);
                        // The lookup key is managed object, virtual host and request text. A match
                        // is updated; otherwise a new row is inserted.
                        ResultSet rs = selectStatement.executeQuery();
                        try {
                            // if found request statistics, update record, else insert new one
                            if (rs.next()) {
                                // The new sample is set aside because the request_ variables are
                                // about to be overwritten with the stored totals.
                                Long req_time = request_time;
                                Float req_transfer = request_transfer;
                                Long ID = rs.getLong("ID");
                                // getLong and getFloat return 0 for SQL NULL columns, so a NULL
                                // minimum would stay 0.
                                request_min_time = rs.getLong("REQ_MIN_TIME");
                                request_max_time = rs.getLong("REQ_MAX_TIME");
                                request_time = rs.getLong("REQ_TIME");
                                request_count = rs.getLong("REQ_COUNT");
                                request_transfer = rs.getFloat("REQ_TRANSFER");
                                if (req_time < request_min_time) {
                                    request_min_time = req_time;
                                }
                                if (req_time > request_max_time) {
                                    request_max_time = req_time;
                                }
                                // Totals accumulate. A stored time of 300 with min 100, max 200
                                // and count 2, plus a sample of 50, becomes time 350, min 50, max
                                // 200 and count 3. The mean time can then be taken as REQ_TIME
                                // divided by REQ_COUNT.
                                request_time += req_time;
                                request_transfer += req_transfer;
                                request_count += 1;

                                updateStatement.setLong(1, request_time);
                                updateStatement.setLong(2, request_min_time);
                                updateStatement.setLong(3, request_max_time);
                                updateStatement.setLong(4, request_count);
                                updateStatement.setFloat(5, request_transfer);
                                updateStatement.setLong(6, ID);
                                updateStatement.executeUpdate();
                            } else {
                                // Bindings start at MO_ID because every dialect produces the ID
                                // inside the SQL text.
                                insertStatement.setLong(1, MO_ID);
                                insertStatement.setString(2, request_vhost);
                                insertStatement.setString(3, request_url);
                                insertStatement.setLong(4, request_time);
                                insertStatement.setLong(5, request_min_time);
                                insertStatement.setLong(6, request_max_time);
                                insertStatement.setLong(7, request_count);
                                insertStatement.setFloat(8, request_transfer);
                                insertStatement.executeUpdate();
                            }
                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A failing row is logged and skipped so that the remaining rows are still
                    // processed.
                    logger.error("Apache sensor - saveActivity error: " + e.getMessage());
                }
            }
        } finally {
            // Each close has its own try, so one failure does not leave the other statements or
            // the connection open.
            if (selectStatement != null) {
                try {
                    selectStatement.close();
                } catch (SQLException e) {
                    logger.warn(e, e);
                }
            }
            if (updateStatement != null) {
                try {
                    updateStatement.close();
                } catch (SQLException e) {
                    logger.warn(e, e);
                }
            }
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (SQLException e) {
                    logger.warn(e, e);
                }
            }
            // Closing here means each saveActivity call obtains and releases its own connection
            // from coreReference.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.warn(e, e);
                }
            }
        }
    }
}
