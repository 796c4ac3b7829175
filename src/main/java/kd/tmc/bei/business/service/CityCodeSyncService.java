/*
 * Keeps the city code mapping table in line with the administrative divisions marked as cities.
 * syncCityCode reads the enable flag of every city division and of every existing mapping row,
 * keyed by division id. processSyncData splits the ids into three sets: to add, to enable and to
 * disable. saveData then writes them as one batch insert and one batch update under the current
 * user. initData seeds mapping rows, with English city and province names from
 * CityCodeMappingProp.INIT_CITY_MAP, for enabled city divisions that have no mapping row yet.
 */
package kd.tmc.bei.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.bean.BaseResult;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.property.CityCodeMappingProp;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @description: 省市编码同步服务类
 */
public class CityCodeSyncService {

    private static final Log LOGGER = LogFactory.getLog(CityCodeSyncService.class);

	/**
	 * Eleven placeholders in column order: id, master id, division id, English city, English
	 * province, enable flag, status, creator, create time, modifier, modify time; both insert
	 * paths build their parameter arrays in this order.
	 */
	private static final String INSERT_SQL = "insert into t_bei_city_code_mapping(fid, fmasterid, fadmindivisionid, fcityeng, " +
            "fprovinceeng, fenable, fstatus, fcreatorid, fcreatetime, " +
            "fmodifierid, fmodifytime) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Rows are matched by division id rather than by fid, so every mapping row of a division gets
	 * the new flag; parameters are enable flag, modifier, modify time, division id.
	 */
	private static final String UPDATE_SQL = "update t_bei_city_code_mapping set fenable = ?, fmodifierid = ?, fmodifytime = ? where fadmindivisionid = ?";

	/**
	 * Any failure while reading or writing is caught, logged and returned as an error result with
	 * the stack trace text, so callers must check the result rather than expect an exception.
	 */
	public  < T> BaseResult<T> syncCityCode() {

        try {
            // Source side: division id to enable flag, for divisions flagged as cities only.
            Map<Long,Boolean> updateDataMap =new HashMap<>(512);
            Map<Long,Boolean> localDataMap =new HashMap<>(512);

            QFilter cityQFilter =new QFilter("iscity","=",true );
            try (DataSet cityDataSet=  QueryServiceHelper.queryDataSet(CityCodeSyncService.class.getName(), "bd_admindivision", "id,enable", new QFilter[]{cityQFilter}, null)) {
                for (Row r : cityDataSet) {
                    updateDataMap.put(r.getLong("id"), r.getBoolean("enable"));
                }
            }
            // 省市同步表
            try (DataSet cityCodeMappingSet = QueryServiceHelper.queryDataSet(CityCodeSyncService.class.getName(), "bei_citycode_mapping", "id,admindivision,enable", new QFilter[]{new QFilter("id",">",0L)}, null)) {
                for (Row r : cityCodeMappingSet) {
                    localDataMap.put(r.getLong("admindivision"),r.getBoolean("enable"));
                }
            }

            // Left holds ids to insert, middle ids to enable, right ids to disable.
            Triple<Set<Long>,Set<Long>,Set<Long>> syncResult=this.processSyncData(updateDataMap,localDataMap);

            this.saveData(syncResult);
        } catch (Exception e) {
            LOGGER.error("[CityCodeSyncService]save db error", e);
            return BaseResult.error(ResManager.loadKDString("获取省市信息失败，失败原因：%s。","BEI-P-642488","tmc-bei-business", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
		// 成功结果
        return BaseResult.success();
    }

    /**
     * 收集同步数据（待新增;待启用;待禁用）
     * @param updateDataMap 更新数据
     * @param localDataMap 本地映射数据
     * @return 待新增、待启用、待禁用的行政区划id
     */
    private Triple<Set<Long>,Set<Long>,Set<Long>> processSyncData(Map<Long,Boolean> updateDataMap,Map<Long,Boolean> localDataMap){

        // Example: source {1:true, 2:false, 3:true}, local {2:true, 3:true, 4:true, 5:false} gives
        // add {1}, enable {}, disable {2, 4}; 3 matches, and 5 is local only but already disabled.
        Triple<Set<Long>,Set<Long>,Set<Long>> syncResult=Triple.of(new HashSet<>(16),new HashSet<>(16),new HashSet<>(16));

        // Key sets are copied so the removeAll and retainAll calls below leave the input maps
        // unchanged.
        Set<Long> updateIds=new HashSet<>(updateDataMap.keySet());
        Set<Long> localIds=new HashSet<>(localDataMap.keySet());
        // 待新增数据
        Set<Long> toAdd=new HashSet<>(updateIds);
        toAdd.removeAll(localIds);
        syncResult.getLeft().addAll(toAdd);
        // New rows are inserted enabled, so those of divisions disabled at the source are disabled
        // again in the same run.
        toAdd.stream().filter(id -> !updateDataMap.get(id)).forEach(syncResult.getRight()::add);

        Set<Long> intersection= new HashSet<>(updateIds);
        intersection.retainAll(localIds);
        // Ids on both sides change only when the flags differ; the source flag decides enable or
        // disable.
        for(Long id: intersection){
            Boolean updateEnable=updateDataMap.get(id);
            Boolean localEnable=localDataMap.get(id);
            if(!updateEnable.equals(localEnable)){
                if(updateEnable){
                    // 待启用数据
                    syncResult.getMiddle().add(id);
                }else{
                    // 待禁用数据
                    syncResult.getRight().add(id);
                }
            }
        }

        // Mapping rows whose division is no longer a city, or no longer exists, are disabled, but
        // only if currently enabled, which avoids rewriting rows already off.
        Set<Long> toDisable=new HashSet<>(localIds);
        toDisable.removeAll(updateIds);
        toDisable=toDisable.stream().filter(id-> localDataMap.containsKey(id)&& localDataMap.get(id)).collect(Collectors.toSet());
        // 待禁用数据
        syncResult.getRight().addAll(toDisable);

        return syncResult;
    }

    /**
     * 保存同步数据（新增、启用/禁用）
     * @param syncResult 待新增、待启用、待禁用的行政区划id
     */
    private void saveData(Triple<Set<Long>,Set<Long>,Set<Long>> syncResult){
        Set<Long> toAdd=syncResult.getLeft();
        Set<Long> toEnable = syncResult.getMiddle();
        Set<Long> toDisable =syncResult.getRight();
        // The current request user is stamped as creator and modifier on every written row, so a
        // request context must be present.
        long userId= RequestContext.get().getCurrUserId();
        // 新增
        if(toAdd.size()>0){
            List<Object[]> batchParamList=new ArrayList<>(toAdd.size());
            Date date=new Date();
            toAdd.forEach(cityId->{
                // Each new row uses one generated id for both fid and fmasterid, starts enabled in
                // saved status, and has blank English names, which initData alone fills in.
                long id=DB.genLongId("bei_citycode_mapping");
                batchParamList.add(new Object[]{id,id,cityId," "," ",
                        "1", BillStatusEnum.SAVE.getValue(),userId,date,
                        userId,date});
            });
            LOGGER.info("[{}]本次新增记录数量：{}" ,getClass().getSimpleName(),batchParamList.size());
            DB.executeBatch(DBRouteConst.TMC,INSERT_SQL, batchParamList);
        }
        // 启用、禁用
        if (toEnable.size() > 0 || toDisable.size() > 0) {
            Date date = new Date();
            // Enable and disable updates share one batch; they differ only in the first parameter,
            // "1" or "0".
            List<Object[]> batchParamList = new ArrayList<>(toEnable.size() + toDisable.size());

            toEnable.forEach(cityId -> {
                batchParamList.add(new Object[]{"1", userId, date, cityId});
            });

            toDisable.forEach(cityId -> {
                batchParamList.add(new Object[]{"0",userId,date,cityId});
            });

            DB.executeBatch(DBRouteConst.TMC,UPDATE_SQL, batchParamList);
            LOGGER.info("[{}]本次更新记录数量：{}" ,getClass().getSimpleName(),batchParamList.size());
        }
    }

    /**
     * @description: 按初始城市映射生成尚未存在的省市编码映射数据
     */
    public  < T> BaseResult<T> initData() {

        try {
            Set<Long> cityIdSet = new HashSet<>(16);
            String selectSql = "select fid as id,fadmindivisionid as admindivision from t_bei_city_code_mapping where fid > ?";
            Object[] params = {0};
            try (DataSet cityCodeMappingSet = DB.queryDataSet(CityCodeSyncService.class.getName() + "_code", new DBRoute("tmc"), selectSql, params);) {
                for (Row r : cityCodeMappingSet) {
                    cityIdSet.add(r.getLong("admindivision"));
                }
            }
            // The division numbers come from the keys of INIT_CITY_MAP and are joined into an IN
            // list; only enabled city divisions qualify.
            selectSql = "select fid as id,fnumber as number from T_BD_AdminDivision where fnumber in " + StringUtils.setToString(CityCodeMappingProp.INIT_CITY_MAP.keySet()) + " and FIsCity = ? and fenable = ?";
            // The NOT IN clause is added only when mapping rows already exist, since an empty list
            // would not form a valid clause.
            if (EmptyUtil.isNoEmpty(cityIdSet)) {
                selectSql = selectSql + " and fid not in " + StringUtils.setToString(cityIdSet);
            }
            params = new Object[]{"1", "1"};

            try (DataSet cityDataSet = DB.queryDataSet(CityCodeSyncService.class.getName() + "_city", new DBRoute("sys"), selectSql, params)) {
                List<Object[]> batchParamList = new ArrayList<>(400);
                long userId = RequestContext.get().getCurrUserId();
                Date date = new Date();
                for (Row r : cityDataSet) {
                    // Map values hold "cityEng,provinceEng"; part 0 is the city and part 1 the
                    // province. A missing value leaves both names blank.
                    String cityAndProvinceStr = CityCodeMappingProp.INIT_CITY_MAP.get(r.getString("number"));
                    String cityEng = " ";
                    String provinceEng = " ";
                    if (EmptyUtil.isNoEmpty(cityAndProvinceStr)) {
                        String[] cityAndProvince = cityAndProvinceStr.split(",");
                        cityEng = cityAndProvince[0];
                        provinceEng = cityAndProvince[1];
                    }

                    long id = DB.genGlobalLongId();
                    batchParamList.add(new Object[]{id, id, r.getLong("id"), cityEng, provinceEng,
                            "1", BillStatusEnum.SAVE.getValue(), userId, date,
                            userId, date});
                }
                LOGGER.info("[{}]新增记录数量：{}", getClass().getSimpleName(), batchParamList.size());
                // The insert runs only when at least one division still lacked a mapping row.
                if (EmptyUtil.isNoEmpty(batchParamList)) {
                    DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, batchParamList);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[CityCodeSyncService]save db error", e);
            return BaseResult.error(ResManager.loadKDString("获取省市信息失败，失败原因：%s。","BEI-P-642488","tmc-bei-business", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // 成功结果
        return BaseResult.success();
    }
}
