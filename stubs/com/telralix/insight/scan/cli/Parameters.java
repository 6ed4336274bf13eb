// Stand-in for the scanner CLI's command line parameters.
package com.telralix.insight.scan.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options: {@code -a user:password} or {@code --pki-authentication}, {@code -i applicationId}, {@code -t stage},
 * {@code -s serverUrl}, {@code -r resultFile}, {@code -rmi repositoryManagerId}, {@code -rmbu
 * repositoryManagerBaseUrl}, {@code -rpi repositoryId}, {@code -D name=value} (repeatable); the other arguments are
 * the scan targets. An unknown option or a missing option value throws IllegalArgumentException.
 */
public class Parameters
{
  private String username;

  private String password;

  private boolean pkiAuthentication;

  private String applicationId;

  private String stage;

  private String serverUrl;

  private String resultFile;

  private String repositoryManagerId;

  private String repositoryManagerBaseUrl;

  private String repositoryId;

  private final Map<String, String> definitions = new LinkedHashMap<>();

  private final List<String> targets = new ArrayList<>();

  public Parameters(final String[] args) {
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("--pki-authentication".equals(arg)) {
        pkiAuthentication = true;
      }
      else if (arg.startsWith("-")) {
        if (i + 1 >= args.length) {
          throw new IllegalArgumentException("Missing value of option " + arg);
        }
        String value = args[++i];
        switch (arg) {
          case "-a":
            int colon = value.indexOf(':');
            username = colon < 0 ? value : value.substring(0, colon);
            password = colon < 0 ? "" : value.substring(colon + 1);
            break;
          case "-i":
            applicationId = value;
            break;
          case "-t":
            stage = value;
            break;
          case "-s":
            serverUrl = value;
            break;
          case "-r":
            resultFile = value;
            break;
          case "-rmi":
            repositoryManagerId = value;
            break;
          case "-rmbu":
            repositoryManagerBaseUrl = value;
            break;
          case "-rpi":
            repositoryId = value;
            break;
          case "-D":
            int equals = value.indexOf('=');
            if (equals < 0) {
              definitions.put(value, "");
            }
            else {
              definitions.put(value.substring(0, equals), value.substring(equals + 1));
            }
            break;
          default:
            throw new IllegalArgumentException("Unknown option " + arg);
        }
      }
      else {
        targets.add(arg);
      }
    }
  }

  /**
   * Null with PKI authentication or when no {@code -a} was given.
   */
  public String getUsername() {
    return pkiAuthentication ? null : username;
  }

  public String getPassword() {
    return pkiAuthentication ? null : password;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getStage() {
    return stage;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getResultFile() {
    return resultFile;
  }

  public String getRepositoryManagerId() {
    return repositoryManagerId;
  }

  public String getRepositoryManagerBaseUrl() {
    return repositoryManagerBaseUrl;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public Map<String, String> getDefinitions() {
    return definitions;
  }

  public List<String> getTargets() {
    return targets;
  }
}
