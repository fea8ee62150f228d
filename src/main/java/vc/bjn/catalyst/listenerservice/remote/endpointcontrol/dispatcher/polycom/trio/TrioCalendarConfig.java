package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import java.util.LinkedHashMap;
import java.util.Map;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomCalendarConfig;

/**
 * Calendar settings for a Trio, written as management configuration parameters. A new instance
 * holds the reset values: calendar off and every account field empty.
 */
public class TrioCalendarConfig implements PolycomCalendarConfig {
  /**
   * The starting values are false and empty strings, so writing a fresh instance turns the
   * calendar off and clears the account. Fields that were never set are still sent, as resets.
   */
  private boolean enabled;
  private String serverAddress = "";
  private String domain = "";
  private String username = "";
  private String password = "";
  private String mailboxAddress = "";

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  @Override
  public void setDomain(String domain) {
    this.domain = domain;
  }

  @Override
  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public void setMailboxAddress(String mailboxAddress) {
    this.mailboxAddress = mailboxAddress;
  }

  /**
   * The settings as parameter name to value, the enabled flag as "1" or "0".
   */
  public Map<String, String> toManagementConfigurationParameters() {
    // LinkedHashMap keeps the parameters in the order listed below.
    Map<String, String> parameters = new LinkedHashMap<>();
    parameters.put("cal.enabled", enabled ? "1" : "0");
    // A null passed to a setter goes through as a null value.
    parameters.put("cal.ews.server", serverAddress);
    parameters.put("cal.ews.domain", domain);
    parameters.put("cal.ews.username", username);
    parameters.put("cal.ews.password", password);
    parameters.put("cal.ews.mailbox", mailboxAddress);
    return parameters;
  }
}
