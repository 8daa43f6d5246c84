/*
 * Turns the raw argument array into fields read through getters, in one left-to-right pass. Each
 * recognised flag either stores the token after it and skips that token, or sets a boolean. When
 * no filename follows -c, it falls back to the default path from CredentialsFileManager.
 * Unrecognised tokens are kept in order for the caller to report, and the user name, password and
 * API key stay settable after parsing.
 */
package com.pelrivex.testrail.clt;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed command line arguments
 */
public class Args {

    private String testResultFormat;
    private String file;
    private String serverName;
    private String projectName;
    private String testRunTitle;
    private String userName;
    private String password;
    private String apiKey;
    private String credentialsFile;
    private boolean verboseMode;
    private boolean printHelp;
    private final boolean printCopyright;
    private final List<String> unknownParameters = new ArrayList<>();

    /**
     * Parses the command line arguments. Flags that take a value read the next token; -c reads it
     * only when it is not a flag, and without one means the default credentials file.
     *
     * @param args the command line arguments
     */
    public Args(final String[] args) {
        printCopyright = args.length == 0;
        for (int i = 0; i < args.length; i++) {
            // Looks ahead one token; the last argument gets null, so a value flag at the very end
            // stores null.
            final String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "-m":
                    testResultFormat = value;
                    break;
                case "-f":
                    file = value;
                    break;
                case "-s":
                    serverName = value;
                    break;
                case "-pr":
                    projectName = value;
                    break;
                case "-t":
                    testRunTitle = value;
                    break;
                case "-u":
                    userName = value;
                    break;
                case "-pw":
                    password = value;
                    break;
                case "-k":
                    apiKey = value;
                    break;
                case "-c":
                    // A next token starting with "-" is taken as the following flag, so continue
                    // leaves it to be parsed; e.g. "-c -v" uses the default file and still sets
                    // verbose mode. Other value flags do not check this: "-u -v" stores "-v" as
                    // the user name.
                    if (value == null || value.startsWith("-")) {
                        credentialsFile = CredentialsFileManager.INSTANCE.getDefaultFilename();
                        continue;
                    }
                    credentialsFile = value;
                    break;
                case "-v":
                    verboseMode = true;
                    continue;
                case "-h":
                    printHelp = true;
                    continue;
                // Stray values land here too, e.g. "-v x" records x as unknown.
                default:
                    unknownParameters.add(args[i]);
                    continue;
            }
            // Reached only by value flags: skips the consumed value, so "-u U -h" moves from "-u"
            // straight to "-h".
            i++;
        }
    }

    public String getTestResultFormat() {
        return testResultFormat;
    }

    public String getFile() {
        return file;
    }

    public String getServerName() {
        return serverName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getTestRunTitle() {
        return testRunTitle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    public String getCredentialsFile() {
        return credentialsFile;
    }

    public boolean isVerboseMode() {
        return verboseMode;
    }

    public boolean isPrintHelp() {
        return printHelp;
    }

    public boolean isPrintCopyright() {
        return printCopyright;
    }

    public List<String> getUnknownParameters() {
        return unknownParameters;
    }
}
