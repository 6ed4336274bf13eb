// Stand-in for the scanner CLI's command line parameters.
package com.telralix.insight.scan.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Options: {@code -a user:password} or {@code --pki-authentication}, {@code -i applicationId}, {@code -t stage},
 * {@code -s serverUrl}, {@code -r resultFile}, {@code -rmi repositoryManagerId}, {@code -rmbu
 * repositoryManagerBaseUrl}, {@code -rpi repositoryId}, {@code -D name=value} (repeatable); the other arguments are
 * the scan targets. An unknown option or a missing option value throws IllegalArgumentException. The values of
 * {@code -i}, {@code -t}, {@code -rmi}, {@code -rmbu} and {@code -D} are skipped: the server reads none of them.
 */
public class Parameters
{
  private String username;

  private String password;

  private boolean pkiAuthentication;

  private String serverUrl;

  private String resultFile;

  private String repositoryId;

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
          case "-t":
          case "-rmi":
          case "-rmbu":
          case "-D":
            break;
          case "-s":
            serverUrl = value;
            break;
          case "-r":
            resultFile = value;
            break;
          case "-rpi":
            repositoryId = value;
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

  public String getServerUrl() {
    return serverUrl;
  }

  public String getResultFile() {
    return resultFile;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public List<String> getTargets() {
    return targets;
  }
}
