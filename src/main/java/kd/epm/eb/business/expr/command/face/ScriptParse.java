package kd.epm.eb.business.expr.command.face;

import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * Turns a command expression into the cube commands that carry it out.
 */
public interface ScriptParse {

    /**
     * Builds the commands (again on each call).
     */
    void parse();

    /**
     * Whether the parse also has work of its own to run besides its commands.
     */
    boolean hasExecute();

    /**
     * ScriptCommand calls this only when hasExecute() is true, right after parse().
     */
    void execute();

    /**
     * The result is meaningful only after parse().
     */
    List<CommandInfo> getCommands();
}
