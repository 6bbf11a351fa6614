/*
 * Mutable row holder; id stays 0 until addScript assigns it.
 */
package shell;

/**
 * One stored shell command: a row of the shell_data table.
 */
public final class ShellScript {
    public long id;
    public String name;
    public String command;
    public boolean runOnBoot;
}
