/*
 * Parses each command expression into cube commands through a ScriptParse picked by the
 * expression's class, gathering every command first, then opens the connection once and runs the
 * commands in list order, adding up the count each one reports. Each parse builds its commands and
 * runs any work of its own before the connection is opened. The connection is closed whether the
 * commands succeed or throw.
 */
package kd.epm.eb.business.expr.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.business.expr.command.impl.ScriptAccParse;
import kd.epm.eb.business.expr.command.impl.ScriptAggParse;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * Runs command expressions (roll-ups, account formulas) on a cube: each is parsed into cube
 * commands, which are run in order on the connection.
 */
public class ScriptCommand {

    private static final Log log = LogFactory.getLog(ScriptCommand.class);

    private final OlapConnection connection;

    private ScriptCommand(OlapConnection connection) {
        this.connection = connection;
    }

    /**
     * Makes a new wrapper on every call; the caller supplies the connection, and execute both
     * opens and closes it.
     */
    public static ScriptCommand getIntance(OlapConnection connection) {
        return new ScriptCommand(connection);
    }

    public static OlapConnection getOlapConnection(String cubeNumber) {
        return OlapServiceHelper.getOlapConnection(cubeNumber);
    }

    public int execute(Long modelId, IExpress expr) {
        return execute(modelId, Collections.singletonList(expr));
    }

    /**
     * Runs the expressions one after another; gives the number of cells written.
     */
    public int execute(Long modelId, List<IExpress> exprs) {
        // Fetched once per call, so every parse in this batch reads the same model cache.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<CommandInfo> commands = new ArrayList<>(16);
        for (IExpress expr : exprs) {
            ScriptParse parse = toParse(expr, modelCache);
            // parse must come before hasExecute and getCommands, because the commands are built
            // here; a parse that throws stops the batch before the connection is opened, so no
            // command of the batch runs.
            parse.parse();
            if (parse.hasExecute()) {
                parse.execute();
            }
            commands.addAll(parse.getCommands());
        }
        int written = 0;
        // Opened only after every expression has been parsed; the finally block closes it even
        // when a command throws, in which case the exception propagates and no count is returned
        // or logged.
        connection.Open();
        try {
            for (CommandInfo command : commands) {
                written += new OlapCommand(connection, command).ExecuteNonQuery();
            }
        } finally {
            connection.close();
        }
        log.info("script command on model " + modelId + ": " + commands.size() + " commands, " + written + " cells");
        return written;
    }

    /**
     * An expression of any other class raises KDBizException; since this runs inside the parse
     * loop, one such expression stops the whole batch before anything is sent to the cube.
     */
    private static ScriptParse toParse(IExpress expr, IModelCacheHelper modelCache) {
        if (expr instanceof AggregateExpr) {
            return new ScriptAggParse((AggregateExpr) expr, modelCache);
        }
        if (expr instanceof AccountExpr) {
            return new ScriptAccParse((AccountExpr) expr, modelCache);
        }
        throw new KDBizException("not a command expression: " + expr);
    }
}
