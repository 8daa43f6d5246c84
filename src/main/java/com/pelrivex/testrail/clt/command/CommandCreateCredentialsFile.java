package com.pelrivex.testrail.clt.command;

import com.pelrivex.testrail.clt.CredentialsFileManager;

import java.beans.ConstructorProperties;

/**
 * The command to create credentials file
 */
public class CommandCreateCredentialsFile implements Command {

    private final String filename;
    private final String username;
    private final String password;
    private final String apiKey;

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        // Either password or apiKey may be null here. Whichever value the factory resolved is
        // written as given.
        CredentialsFileManager.INSTANCE.save(filename, username, password, apiKey);
    }

    /**
     * Creates the CommandCreateCredentialsFile
     *
     * @param filename file name to write to
     * @param username user name
     * @param password password
     * @param apiKey   api key
     */
    @ConstructorProperties({"filename", "username", "password", "apiKey"})
    public CommandCreateCredentialsFile(String filename, String username, String password, String apiKey) {
        // The ConstructorProperties names above must stay in the same order as these parameters
        // for bean tooling to map them.
        this.filename = filename;
        this.username = username;
        this.password = password;
        this.apiKey = apiKey;
    }
}
