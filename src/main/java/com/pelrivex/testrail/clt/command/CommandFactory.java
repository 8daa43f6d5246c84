package com.pelrivex.testrail.clt.command;

import com.pelrivex.testrail.clt.Args;
import com.pelrivex.testrail.clt.CredentialsFileManager;
import com.pelrivex.testrail.clt.api.impl.TestRailApiImpl;
import com.pelrivex.testrail.clt.parser.TestResultParser;
import com.pelrivex.testrail.clt.parser.TestResultParserFactory;

import java.util.Properties;

import org.apache.logging.log4j.core.util.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory to create {@link Command} objects
 */
public final class CommandFactory {

    private static final Logger log = LoggerFactory.getLogger(CommandFactory.class);

    /**
     * Single shared instance; the private constructor prevents any other.
     */
    public static final CommandFactory INSTANCE = new CommandFactory();

    private CommandFactory() {
    }

    /**
     * Builds the command based on parsed command line arguments
     *
     * @param args the parsed command line arguments
     * @return the Command instance
     */
    public Command buildCommand(final Args args) {
        // Returns null rather than throwing, so the caller must handle a missing command.
        if (!args.getUnknownParameters().isEmpty()) {
            log.error("Please use trc -h for usage details. Unknown parameter(-s): " + args.getUnknownParameters());
            return null;
        }
        if (args.isPrintCopyright()) {
            return new CommandPrintCopyright();
        }
        if (args.isPrintHelp()) {
            return new CommandPrintHelp();
        }

        boolean storedCredentials = false;
        // The stored file is read only when all three credentials are absent; giving any one of
        // them on the command line skips the file. storedCredentials then stops a named
        // credentials file from being rewritten with the values just read from it.
        if (args.getUserName() == null && args.getPassword() == null && args.getApiKey() == null) {
            final Properties props = CredentialsFileManager.INSTANCE.load(args.getCredentialsFile());
            if (props != null) {
                // The property keys mirror the command-line option names -u, -pw and -k.
                args.setUserName((String) props.get("-u"));
                args.setPassword((String) props.get("-pw"));
                args.setApiKey((String) props.get("-k"));
                storedCredentials = true;
            }
        }
        Assert.requireNonEmpty(args.getUserName(), "please provide a valid Username");


        // A username alone is not enough; either secret satisfies this check.
        if (args.getPassword() == null && args.getApiKey() == null) {
            throw new IllegalArgumentException("please provide a valid password or API key");
        }

        // A credentials file name together with credentials given on the command line means save,
        // not upload. The upload arguments below are then never checked.
        if (args.getCredentialsFile() != null && !storedCredentials) {
            return new CommandCreateCredentialsFile(args.getCredentialsFile(), args.getUserName(), args.getPassword(), args.getApiKey());
        }

        Assert.requireNonEmpty(args.getTestResultFormat(), "please specify a test result format");
        Assert.requireNonEmpty(args.getFile(), "please provide the path to a results file");
        Assert.requireNonEmpty(args.getServerName(), "please provide a TestRail server URL");
        Assert.requireNonEmpty(args.getProjectName(), "please specify a Project name");
        Assert.requireNonEmpty(args.getTestRunTitle(), "please give your Test Run a title");

        final TestResultParser parser = TestResultParserFactory.INSTANCE.getParser(args.getTestResultFormat());
        // Rejects a format for which the factory returns no parser.
        Assert.requireNonEmpty(parser, "please specify a valid test result format");

        // The API key wins over the password: given both -pw and -k, the key is the secret passed
        // to TestRailApiImpl.
        final String password = (args.getApiKey() != null) ? args.getApiKey() : args.getPassword();
        return new CommandUploadToTestRail(parser, args.getFile(), args.getProjectName(), args.getTestRunTitle(), args.isVerboseMode(),
                new TestRailApiImpl(args.getServerName(), args.getUserName(), password, args.isVerboseMode()));
    }


}
