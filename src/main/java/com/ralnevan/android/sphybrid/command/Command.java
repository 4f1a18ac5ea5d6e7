package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

/**
 * A command invoked through a command URL.
 */
public interface Command {

    /**
     * Executes some actions in the command. The calling object can gives a reference to the {@link WebGameFrameworkActivity} instance set
     * to get access to the initial context and a map of query parameters coming from the command URL.
     *
     * By example :
     *
     * spX://command? <br/>
     * param1=data1& <br/>
     * param2=data2
     *
     * Will create this map : key="param1", value="data1" <br/>
     * && key="param2" && value="data2"
     *
     * @param activity The main activity context.
     * @param params The passed parameters.
     */
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params);

}
