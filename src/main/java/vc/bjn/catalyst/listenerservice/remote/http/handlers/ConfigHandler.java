/*
 * Serves the setup page: unauthorized requests get the index page, and authorized ones get
 * web/config.html with its placeholders filled in. The handler asks the remote API for the
 * existing listener services and the caller's own enterprise, and builds option tags from the
 * services. From these it derives two flags that tell the page whether to offer encryption setup
 * or a private key upload. It then embeds the current configuration as JSON, unless the no-config
 * profile is active, and swaps localized strings into the template.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.google.common.html.HtmlEscapers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.data.entity.ListenerService;

@Component
@Path("/config")
@Profile({"default", "no-config"})
public class ConfigHandler extends ListenerServiceHttpHandler {

    // Message bundle for the JVM default locale, loaded once per handler instance and used to fill
    // the {{key}} placeholders.
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigHandler.class);

    @Autowired
    private Environment environment;

    // Each default is the literal string "null", not a null reference, which is why the Exchange
    // fields below are compared with "null".
    @Value("${api.uri:null}")
    protected String configApiUri;

    @Value("${listenerServiceId:null}")
    protected String configListenerServiceId;

    @Value("${amqp.username:null}")
    protected String configAmqpUsername;

    @Value("${calendar.exchange.username:null}")
    protected String configExchangeUsername;

    @Value("${calendar.exchange.domain:null}")
    protected String configExchangeDomain;

    @Value("${calendar.exchange.soapUri:null}")
    protected String configExchangeSoapUri;

    @Value("${encryption.private_key_file:null}")
    protected String privateKeyFile;

    @Override
    public void service(Request request, Response response) throws Exception {
        response.setContentType("text/html");
        response.setCharacterEncoding(UTF_8);

        if (!isAuthorized(request)) {
            sendIndexPage(response);
        } else {
            // The template is read whole as UTF-8 from the classpath, and the stream is closed
            // before any remote calls are made.
            InputStream inputStream = ConfigHandler.class.getClassLoader().getResourceAsStream("web/config.html");
            String inputString = IOUtils.toString(inputStream, UTF_8);
            inputStream.close();

            // An empty response leaves the options empty and both flags "false".
            String jsonResponse = stormGet("listenerservices", request, false);
            String listenerServiceOptions = "";
            String askForEncryption = "false";
            String askForPrivateKeyUpload = "false";

            if (jsonResponse.length() > 0) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // Only JsonParseException is caught at this level; other mapping errors
                    // propagate out of service.
                    List<ListenerService> listeners = objectMapper.readValue(jsonResponse, new TypeReference<List<ListenerService>>() {
                    });
                    StringBuffer sb = new StringBuffer();
                    for (ListenerService ls : listeners) {
                        // Ids and names are HTML-escaped because they land in an attribute and in
                        // element text; a name R&D becomes R&amp;D.
                        sb.append("<option value='").append(escapeHtml(ls.getId())).append("'>").append(escapeHtml(ls.getName())).append("</option>");
                    }
                    listenerServiceOptions = sb.toString();

                    // The enterprise is fetched only after the service list has parsed, so a parse
                    // failure above also leaves both flags "false".
                    String enterpriseJson = stormGet("enterprises/self", request, false);
                    if (enterpriseJson.length() > 0) {
                        try {
                            Enterprise enterprise = objectMapper.readValue(enterpriseJson, Enterprise.class);
                            // Encryption is offered only on a first setup, meaning no services and
                            // no public key. An enterprise that already has a key triggers the
                            // upload prompt instead: zero services and no key sets
                            // ask_for_encryption, while two services and a key set
                            // ask_for_private_key.
                            if (listeners.isEmpty() && enterprise != null && enterprise.getPublicKey() == null) {
                                askForEncryption = "true";
                            } else if (enterprise != null && enterprise.getPublicKey() != null) {
                                askForPrivateKeyUpload = "true";
                            }
                        } catch (JsonParseException | UnrecognizedPropertyException e) {
                            LOGGER.error("Error parsing JSON response from storm. JSON: {}", enterpriseJson);
                        }
                    }

                } catch (JsonParseException e) {
                    LOGGER.error("Error parsing JSON response from storm. JSON: {}", jsonResponse);
                }
            }

            // Read existing config and pre-populate fields
            boolean configExists = true;
            Map<String,String> existingConfigMap = new HashMap<>();
            // If running with no-config profile, these properties will not exist.
            for (String profile : environment.getActiveProfiles()) {
                if (profile.equals("no-config")) {
                    configExists = false;
                }
            }

            if (configExists) {
                // These three are put even when they still hold the "null" default; only the
                // Exchange fields are filtered.
                existingConfigMap.put("api.uri", configApiUri);
                existingConfigMap.put("amqp.username", configAmqpUsername);
                existingConfigMap.put("listenerServiceId", configListenerServiceId);
                if (!configExchangeUsername.equals("null")) {
                    existingConfigMap.put("calendar.exchange.username", configExchangeUsername);
                }
                if (!configExchangeDomain.equals("null")) {
                    existingConfigMap.put("calendar.exchange.domain", configExchangeDomain);
                }
                if (!configExchangeSoapUri.equals("null")) {
                    existingConfigMap.put("calendar.exchange.soapUri", configExchangeSoapUri);
                }
            }

            // json-simple serializes the map as a flat JSON object keyed by property name.
            JSONObject existingConfig = new JSONObject(existingConfigMap);

            // Each key must exist in the bundle, since ResourceBundle.getString throws
            // MissingResourceException otherwise and the request fails.
            String[] replaceStrings = {
                    "title.authenticate",
                    "title.listener_create",
                    "title.listener_pick",
                    "title.ask_for_exchange",
                    "title.ask_for_encryption",
                    "title.exchange_setup",
                    "title.confirm",
                    "title.wait",
                    "description.authenticate",
                    "description.listener_create",
                    "description.listener_pick",
                    "description.ask_for_exchange",
                    "description.ask_for_encryption",
                    "description.exchange_setup",
                    "description.confirm",
                    "text.open_url",
                    "text.wait",
                    "text.complete",
                    "label.code",
                    "label.listener_service_name",
                    "label.listener_service",
                    "label.service_version",
                    "label.username",
                    "label.password",
                    "label.domain",
                    "label.soap_uri",
                    "label.autodiscover",
                    "label.test_connection"
            };

            for (String replaceString: replaceStrings) {
                // String.replace substitutes every occurrence, so a key may appear several times
                // in the template.
                inputString = inputString.replace("{{" + replaceString + "}}", strings.getString(replaceString));
            }
            // The ${...} markers carry computed values: the flags are the text "true" or "false",
            // and existing_config is inserted as raw JSON text.
            inputString = inputString.replace("${listener_service_options}", listenerServiceOptions);
            inputString = inputString.replace("${ask_for_encryption}", askForEncryption);
            inputString = inputString.replace("${existing_config}", existingConfig.toJSONString());
            inputString = inputString.replace("${ask_for_private_key}", askForPrivateKeyUpload);
            response.getWriter().write(inputString);
        }
    }

    // String.valueOf turns a null id or name into the text "null" before escaping.
    private static String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }
}
