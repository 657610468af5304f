/*
 * Keeps every OLAP data source record pointed at one server, then makes all models pick up the
 * change. updateDataSource builds the connection URL from host and port and writes it, with the
 * login and the modifying user, into every existing data source record, or creates a single record
 * when none exists. After saving, it bumps the cube version of every model and clears the whole
 * model cache.
 */
package kd.epm.eb.business.dataSource;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CubeUtils;

import org.jetbrains.annotations.NotNull;

public class DataSourceService {

    /**
     * Returns a fresh instance on each call; the class holds no fields, so instances share
     * nothing.
     */
    public static DataSourceService get() {
        return new DataSourceService();
    }

    public void updateDataSource(@NotNull String serverAddress, @NotNull String port,
                                 @NotNull String username, @NotNull String password, @NotNull Long userId) {
        Date time = TimeServiceHelper.now();
        // Both arguments are Strings, so MessageFormat inserts them verbatim; a numeric port would
        // have been grouped, for example 8080 as "8,080".
        String dataConnect = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", serverAddress, port);
        // A null filter loads every data source record, so all of them receive the same server,
        // port and login below.
        DynamicObject[] sources = BusinessDataServiceHelper.load("epbs_datasource",
                "id,dataconnect,serveraddress,username,password,port,modifier,modifytime", null);
        if (sources != null && sources.length != 0) {
            for (DynamicObject _source : sources) {
                _source.set("dataconnect", dataConnect);
                _source.set("serveraddress", serverAddress);
                _source.set("port", port);
                _source.set("username", username);
                _source.set("password", password);
                _source.set("modifier", userId);
                _source.set("modifytime", time);
            }
        } else {
            // Only reached when no record exists; the new record gets number and name "host:port",
            // for example "olap" and "8080" give "olap:8080".
            DynamicObject newSource = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
            newSource.set("number", serverAddress + ":"  + port);
            newSource.set("name", serverAddress + ":" + port);
            newSource.set("dataconnect", dataConnect);
            newSource.set("serveraddress", serverAddress);
            newSource.set("port", port);
            newSource.set("username", username);
            newSource.set("password", password);
            newSource.set("creator", userId);
            newSource.set("createtime", time);
            newSource.set("modifier", userId);
            newSource.set("modifytime", time);
            sources = new DynamicObject[] { newSource };
        }
        // Both branches reach this save with at least one record, either the loaded ones or the
        // single new one.
        SaveServiceHelper.save(sources);
        // Each model id in t_eb_model gets a new cube version, and the model cache is then
        // cleared, so no model keeps cached state read before the server change.
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, "select fid from t_eb_model")) {
            if (ds != null) {
                for (Row row : ds) {
                    CubeUtils.updateCubeVersion(row.getLong("fid"));
                }
            }
        }
        ModelCacheContext.removeAllModel();
    }

}
