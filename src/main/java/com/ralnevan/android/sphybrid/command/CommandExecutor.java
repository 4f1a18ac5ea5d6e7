package com.ralnevan.android.sphybrid.command;

/**
 * This interface is used to register and execute commands.<br/>
 * <br/>
 * Commands are registered under a URL path and executed by passing a URL whose path matches that key.<br/>
 * By example:<br/>
 * ce.register("/myCommand", new MyCommand());<br/>
 * // Later on...<br/>
 * ce.execute("spX://command/myCommand?param=value");<br/>
 */
public interface CommandExecutor {

    /**
     * Registers a new command.
     *
     * @param command The URL path the command is registered under.
     * @param c The command class.
     */
    public void register(String command, Command c);

    /**
     * Executes the command registered for the path of the given URL.
     *
     * @param url The spX url form.
     *
     * @throws UnsupportedCommandException If no command is registered for the URL path.
     */
    public void execute(String url) throws UnsupportedCommandException;

}
