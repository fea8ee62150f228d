/*
 * Holds a VideoOS endpoint's calendar (EWS) settings in plain mutable fields, each starting as
 * false or empty, and renders them through toJson. Because toJson is marked @JsonValue, Jackson
 * writes its result as the whole serialized form of the object. That form is an object with one
 * "vars" array of name/value pairs in a fixed order: enabled, server, domain, username, mailbox,
 * then password. Setters store exactly what they are given, so a null passed to a setter reaches
 * the JSON as a null value.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

public class VideoosCalendarConfig implements PolycomCalendarConfig {
  /**
   * Key names used in every entry of the "vars" array.
   */
  private static final String NAME = "name";
  private static final String VALUE = "value";

  private boolean enabled = false;
  private String serverAddress = "";
  private String domain = "";
  private String username = "";
  private String password = "";
  private String mailboxAddress = "";

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  @Override
  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public String getDomain() {
    return domain;
  }

  @Override
  public void setDomain(String userDomain) {
    // The parameter is called userDomain but is stored in, and later read from, the domain field.
    this.domain = userDomain;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  public String getMailboxAddress() {
    return mailboxAddress;
  }

  @Override
  public void setMailboxAddress(String mailboxAddress) {
    this.mailboxAddress = mailboxAddress;
  }

  @JsonValue
  public ObjectNode toJson() {
    // Builds a new tree on each call, so changes to the setters are reflected the next time the
    // object is serialized.
    ObjectNode configObject = new ObjectNode(JsonNodeFactory.instance);
    ArrayNode varsArray = configObject.putArray("vars");

    // With default state this produces
    // {"vars":[{"name":"cal.enabled","value":false},{"name":"cal.ews.server","value":""},...]},
    // and the enabled value stays a JSON boolean rather than a string.
    varsArray.addObject().put(NAME, "cal.enabled").put(VALUE, isEnabled());
    varsArray.addObject().put(NAME, "cal.ews.server").put(VALUE, getServerAddress());
    varsArray.addObject().put(NAME, "cal.ews.domain").put(VALUE, getDomain());
    varsArray.addObject().put(NAME, "cal.ews.username").put(VALUE, getUsername());
    varsArray.addObject().put(NAME, "cal.ews.mailbox").put(VALUE, getMailboxAddress());
    varsArray.addObject().put(NAME, "cal.ews.password").put(VALUE, getPassword());

    return configObject;
  }
}
