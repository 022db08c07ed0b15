/*
 * Reads one value from an Apache server's machine-readable status page for the probing framework.
 * probeStatistics turns the host, port, user, password and statistic entries of params into a GET
 * of server-status?auto through getHttpResult. It then hands the response body to getCounter,
 * which uses the statistic entry as an index into statistics and returns the text after that key.
 * getDefinition offers the same names as the choices of the statistic parameter. No state is kept
 * between calls.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class ApacheHttpCounter implements CounterProbingModule, SelfDescribing {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(ApacheHttpCounter.class);
    private static final String counterName = "Apache";
    /**
     * Keys looked up on the status page. probeStatistics passes the statistic parameter as an
     * index into this array, so 4 selects ReqPerSec and any index outside 0 to 12 fails in
     * getCounter.
     */
    static String[] statistics = {"Total Accesses", "Total kBytes", "CPULoad", "Uptime", "ReqPerSec", "BytesPerSec", "BytesPerReq", "BusyWorkers", "IdleWorkers", "ConnsTotal", "ConnsAsyncWriting", "ConnsAsyncKeepAlive", "ConnsAsyncClosing"};

    public static String getName() {
        return counterName;
    }

    public String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout) throws Throwable {
        logger.debug("Starting Apache Http counter");
        String value = null;
        Integer port_nr;
        String host = (String) params.get("host");
        String port = (String) params.get("port");
        String user = (String) params.get("user");
        String pass = (String) params.get("password");
        // Parsed before the try below, so a missing or non-numeric statistic fails with a
        // NumberFormatException that is not wrapped in VxGeneralException.
        Integer statisticId = Integer.parseInt((String) params.get("statistic"));
        try {
            // A missing or non-numeric port falls back to 80; a null port reaches parseInt and
            // throws, so it falls back the same way.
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
            // getCounter expects one "Key: value" pair per line, which is the form this command is
            // parsed as.
            String status = getHttpResult(host, port_nr, user, pass, "server-status?auto");
            // An empty string comes back when the key is not on the page.
            value = getCounter(status, statisticId);
        } catch (Throwable t) {
            logger.error("Apache Http counter error: " + t.getMessage());
            // Any failure, whether HTTP or parsing, is logged and rethrown as VxGeneralException
            // with the original message.
            throw new VxGeneralException(t.getMessage(), t.getCause());
        }
        return value;
    }

    /**
     * Retrieve URL with statistics from Apache server
     * @return response body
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
     * Parser to retrieve selected counter from statistics received from Apache server
     * @param status String with Apache statistics
     * @param statisticId Id of selected counter
     * @return String value of selected counter
     * @throws Exception when the statistics cannot be parsed
     */
    private static String getCounter(String status, Integer statisticId) throws Exception {
        String result = "";
        // Looked up before the try, so an out-of-range index throws ArrayIndexOutOfBoundsException
        // rather than the parser error.
        String statistic = statistics[statisticId];

        // A page that reports BusyServers or IdleServers is rewritten so that the BusyWorkers and
        // IdleWorkers keys still match.
        if (statistic.compareTo("BusyWorkers") == 0) {
            status = status.replace("BusyServers", "BusyWorkers");
        }
        if (statistic.compareTo("IdleWorkers") == 0) {
            status = status.replace("IdleServers", "IdleWorkers");
        }

        try {
            String[] lines = status.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // Lines that hold no ":", such as the server's name first on the page, are passed
                // over.
                if (line.indexOf(":") < 0) {
                    continue;
                }
                // The key is everything before the first colon and must equal the statistic
                // exactly.
                String counter = line.substring(0, line.indexOf(":"));
                if (counter.compareTo(statistic) == 0) {
                    // Skips the colon and the following space, so "ReqPerSec: .5" yields ".5". A
                    // key with nothing at all after its colon makes substring throw, which becomes
                    // the parser error below.
                    result = line.substring(line.indexOf(":") + 2);
                    break;
                }
            }
        } catch (Throwable t) {
            throw new Exception("Error in Apache parser");
        }

        return result;
    }

    @Override
    public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
        return null;
    }

    public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout) throws Throwable {
        throw new RuntimeException("not implemented");
    }

    public CredentialType getCredentialType() {
        return CredentialType.NO_CREDENTIAL;
    }

    public String validateParam(String paramName, Object paramValue) {
        // Returns the hash code of the parameter name whatever the value is; a null name throws
        // NullPointerException.
        return String.valueOf(paramName.hashCode());
    }

    @Override
    public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {

        ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
        result.setCredentialType(getCredentialType());
        result.setName(getName());
        result.setType(getName());
        if (populateParameters) {
            Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();

            // statistic
            // Same names in the same order as the statistics array.
            ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("statistic", "Collection", "Total Accesses;" + "Total kBytes;" + "CPULoad;" + "Uptime;" + "ReqPerSec;" + "BytesPerSec;" + "BytesPerReq;" + "BusyWorkers;" + "IdleWorkers;" + "ConnsTotal;" + "ConnsAsyncWriting;" + "ConnsAsyncKeepAlive;" + "ConnsAsyncClosing", true);
            params.add(param);

            result.setParameters(params);
        }

        return result;
    }
}
