package com.ralnevan.android.usbilling;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

/**
 * SDK Server Configuration class.
 *
 * This class contains the host names for servers.
 *
 */
public final class UsServerConfig extends ServerConfig {

    private static String productionHost  = "app.games.example";
    private static String sandboxHost     = "app-sandbox.games.example";
    private static String stagingHost     = "app.staging.games.example";

    private Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.SANDBOX;

    private static String productionBankHost  = "bank.games.example";
    private static String sandboxBankHost     = "bank-sandbox.games.example";
    private static String stagingBankHost     = "bank.staging.games.example";

    public final void setServerMode(Ralnevan.ServerMode serverModeValue) {
        serverMode = serverModeValue;
    }

    @Override
    public final Ralnevan.ServerMode getServerMode(){
        return serverMode;
    }

    @Override
    public final Ralnevan.Region getRegion() {
        return Ralnevan.Region.US;
    }

    /**
     * Returns null for the US region.
     */
    @Override
    public final String getAuthUrl() {
        return null;
    }

    /**
     * Returns null for the US region.
     */
    @Override
    public final String getHostUrl() {
        return null;
    }

    /**
     * Returns null for the US region.
     */
    @Override
    public final String getPaymentUrl() {
        return null;
    }

    /**
     * Returns null for the US region.
     */
    @Override
    public final String getIabApiUrl() {
        return null;
    }


    /**
     * Returns the App server host name based on selected server mode
     *
     * @return  a string with the correct host name
     */
    public final String getAppHost() {
        String host = "";

        // Any mode besides SANDBOX, PRODUCTION and RESERVED0 leaves the empty string.
        switch(serverMode) {
            case SANDBOX:
                host = sandboxHost;
                break;

            case PRODUCTION:
                host = productionHost;
                break;

            // RESERVED0 selects the staging host.
            case RESERVED0:
                host = stagingHost;
                break;
        }

        return host;
    }

    /**
     * Returns the Bank server host name based on selected server mode
     *
     * @return  a string with the correct host name
     */
    public final String getBankHost() {
        String host = "";
        // Same mode mapping as getAppHost, applied to the bank hosts.
        switch(serverMode) {
            case SANDBOX:
                host = sandboxBankHost;
                break;

            case PRODUCTION:
                host = productionBankHost;
                break;

            case RESERVED0:
                host = stagingBankHost;
                break;
        }

        return host;
    }
}
