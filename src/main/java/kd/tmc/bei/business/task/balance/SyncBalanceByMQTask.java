/*
 * Creates balance query requests for given bank accounts and a date range, then publishes a
 * message for each not-started one. execute registers a task under a new id kept in taskId and
 * loads the accounts. It groups account ids by currency and bank interface, reads the batch size
 * and fetches still-pending balance requests. getBalanceData splits each group into batches and
 * builds one request record per batch, reconciling it with matching old requests. It saves all
 * records in their own transaction and only then publishes the messages.
 */
package kd.tmc.bei.business.task.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.bei.common.helper.SyncQueryBankAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 发送发布-订阅消息
 */
public class SyncBalanceByMQTask{

    /**
     * Set at the start of execute and stamped on every request record built in getBalanceData, so
     * execute must run before getBalanceData.
     */
    private long taskId;

    private static final Log logger = LogFactory.getLog(SyncBalanceByMQTask.class);
    public void execute(Map<String, Object> params)  {
        this.taskId = DB.genLongId("t_bei_querytask");
        logger.info("当前任务id："+taskId);
        QueryRequestRecordHelper.saveQueryTaskInfo(taskId, QueryTypeEnum.BALANCE.getValue() , ExecuteWayEnum.SCHEDULE.getValue());
        // params must carry accountid as a List of Long and Date values under startdate and
        // enddate; a missing accountid fails with NullPointerException.
        List<Long> accountid = (List<Long>) params.get("accountid");
        Date beginDate = (Date) params.get("startdate");
        Date endDate = (Date) params.get("enddate");
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(), MetadataServiceHelper.getDataEntityType("bd_accountbanks"));

        int size = accountBanks.size();
        //需要查询账号
        Map<Long,DynamicObject> accountBankMap = new HashMap<>(size);
        //需要查询账号Id和账号
        Map<Long,String> bankId_Number = new HashMap<>(size);
        //以本外币及接口版本作key，银行账户id作为value的Map
        Map<Map<String,Object>, Set<Long>> bankInterface_AcctIds = new HashMap<>();
        for (Map.Entry<Object, DynamicObject> entry : accountBanks.entrySet()) {
            DynamicObject accountBank = entry.getValue();
            Long accountBankId = accountBank.getLong("id");
            String accountBankNumber = accountBank.getString("bankaccountnumber");
            String bankinterface = accountBank.getString("bankinterface");
            accountBankMap.put(accountBankId,accountBank);
            bankId_Number.put(accountBankId,accountBankNumber);
            // Each currency entry row holds the currency under fbasedataid; only those referenced
            // objects are kept.
            DynamicObjectCollection currencys = new DynamicObjectCollection();
            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                currencys.add(currency.getDynamicObject("fbasedataid"));
            }
            // An account with several currencies joins several groups, for example one set for CNY
            // plus its interface and another for USD plus the same interface.
            for (DynamicObject currency : currencys) {
                //把银行账户的币别以及接口版本作为key
                HashMap<String, Object> mapForCurrAndBankInterFace = new HashMap<>();
                mapForCurrAndBankInterFace.put("currency",currency);
                mapForCurrAndBankInterFace.put("bankinterface",bankinterface);
                // The first account seen for a key starts a new set; later accounts with the same
                // key are added to that set.
                if(CollectionUtils.isEmpty(bankInterface_AcctIds.get(mapForCurrAndBankInterFace))){
                    Set<Long> bankAccIds = new HashSet<>();
                    bankAccIds.add(accountBankId);
                    bankInterface_AcctIds.put(mapForCurrAndBankInterFace,bankAccIds);
                }else{
                    Set<Long> bankIdSet = bankInterface_AcctIds.get(mapForCurrAndBankInterFace);
                    bankIdSet.add(accountBankId);
                }
            }
        }


        //获取多账号批量查询数量
        int batchDownAcctCount = 1;
        DynamicObjectCollection servConfInits = QueryServiceHelper.query("bei_serviceconfig", "id,batchdownstrategy,batchdownaccountsnum", null);
        if (servConfInits.size() > 0) {
            // Only the first bei_serviceconfig row counts; a stored 0 is turned into 1 so the
            // batching loop always advances.
            batchDownAcctCount = servConfInits.get(0).getInt("batchdownaccountsnum");
            if (0 == batchDownAcctCount) {
                batchDownAcctCount = 1;
            }
        }

        Set<Long> allAccountIds = accountBankMap.keySet();
        // Pending means not started or querying; these balance requests are loaded once and reused
        // by both getBalanceData calls below.
        QFilter qFilter = new QFilter("accountbank.fbasedataid.id", "in", allAccountIds)
                .and("task.querytype", "=", QueryTypeEnum.BALANCE.getValue())
                .and("status", "in", Arrays.asList(QueryRequestStatusEnum.NOSTART.getValue(), QueryRequestStatusEnum.QUERYING.getValue()));
        DynamicObject[] oldRequests = TmcDataServiceHelper.load("bei_queryrequest", "id,accountbank,currency,status,createtime,exception,modifytime,begindate", qFilter.toArray());
        //若结束日不早于当天，先查询当日数据，再查询历史数据
        if (endDate.compareTo(DateUtils.getCurrentDate()) >= 0) {
            logger.info("is start to get curr data ");
            getBalanceData( accountBankMap,bankInterface_AcctIds,bankId_Number,endDate,endDate, batchDownAcctCount ,oldRequests);
            logger.info("start to get history data after get curr ");
            Date endBeforeDay = DateUtils.getLastDay(endDate, 1);
            if(endBeforeDay.compareTo(beginDate)>=0){
                getBalanceData(accountBankMap,  bankInterface_AcctIds ,bankId_Number,beginDate,endBeforeDay, batchDownAcctCount , oldRequests);
            }
            logger.info("end to get history data after get curr ");
        } else {
            logger.info("start to get history data");
            getBalanceData(accountBankMap, bankInterface_AcctIds ,bankId_Number, beginDate, endDate, batchDownAcctCount , oldRequests);
            logger.info("end to get history data ");
        }
    }

    /**
     * Calls within one execute share taskId and oldRequests. Each call reloads proxy swift codes,
     * saves in its own transaction and publishes its own messages.
     */
    private void getBalanceData(Map<Long, DynamicObject> accountBankMap,
                                Map<Map<String,Object>, Set<Long>> bankInterface_AcctIds,
                                Map<Long,String> bankId_Number,
                                Date beginDate,
                                Date endDate,
                                Integer batchDownAcctCount,
                                DynamicObject[] oldRequests) {
        logger.info("bankInterfaceAccounMap is that:"+ SerializationUtils.toJsonString(bankInterface_AcctIds));
        Map<String,String> accountSwiftCode = SyncQueryBankAccountHelper.getProxyAccountSwiftCode(accountBankMap.values());
        List<DynamicObject> newQueryRequestRecords = new ArrayList<>(10);
        List<DynamicObject> oldQueryRequestRecords = new ArrayList<>(10);
        Map<Long, BalanceQueryInfo> needPublish = new HashMap<>(16);
        for (Map.Entry<Map<String,Object>, Set<Long>> group : bankInterface_AcctIds.entrySet()) {
            Set<Long> bankIds = group.getValue();
            Map<String,Object> keyMap =  group.getKey();

            List<Long> bankAccts = new ArrayList<>(bankIds);
            int bankSize = bankIds.size();
            // Example: 5 accounts in a group with batch size 2 give slices [0,2), [2,4) and [4,5).
            // The >= test clips the last slice to the group size.
            for (int i = 0; i <bankSize; i += batchDownAcctCount) {
                List<Long> subList ;
                if (i + batchDownAcctCount >= bankSize) {
                    subList = bankAccts.subList(i, bankSize);
                } else {
                    subList = bankAccts.subList(i, i + batchDownAcctCount);
                }
                DynamicObject currency =(DynamicObject) keyMap.get("currency");
                Object currencyId = currency.getPkValue();
                //银行账号列表
                List<String> bankNumList = new ArrayList<>(10);
                //银行账号对应的SWIFTCODE列表
                List<String> swCodeList = new ArrayList<>(10);
                //银行账户列表 用于构建一个查询请求记录
                List<DynamicObject> accountList = new ArrayList<>(10);
                for (Long bankId : subList) {
                    bankNumList.add(bankId_Number.get(bankId));
                    DynamicObject account = accountBankMap.get(bankId);
                    accountList.add(account);
                    DynamicObject bank = account.getDynamicObject("bank");
                    // An account without a bank gets an empty swift code unless a proxy code
                    // exists for its id and currency.
                    String swCode = "";
                    if(bank!=null){
                        swCode = bank.getString("swift_code");
                    }
                    // Proxy codes are keyed by account id and currency id joined with an
                    // underscore, and a non-empty proxy code replaces the bank's own code.
                    String proxySwiftCode = accountSwiftCode.get(bankId+"_"+currencyId);
                    if(EmptyUtil.isNoEmpty(proxySwiftCode)){
                        swCode = proxySwiftCode;
                    }
                    swCodeList.add(swCode);
                }

                // 本次查询的开始日期是否为当天，是则还需比对旧请求的开始日期
                boolean isThisDate = beginDate.compareTo(DateUtils.getDataFormat(new Date(), true)) == 0;
                List<DynamicObject> containsOldRequests = Arrays.stream(oldRequests).filter(r -> {
                    DynamicObjectCollection accountbanks = r.getDynamicObjectCollection("accountbank");
                    List<Long> requestAccountIds = accountbanks.stream().map(b -> b.getLong("fbasedataId.id")).collect(Collectors.toList());

                    DynamicObject requestCurrency = r.getDynamicObject("currency");
                    if(isThisDate) {
                        // An old request matches when its currency is this group's currency and
                        // its accounts include every account of the batch; it may hold extra
                        // accounts.
                        return  (currency.getPkValue().equals(requestCurrency.getPkValue())) &&  requestAccountIds.containsAll(subList) && beginDate.compareTo(r.getDate("begindate")) == 0;
                    }else {
                        return  currency.getPkValue().equals(requestCurrency.getPkValue()) &&  requestAccountIds.containsAll(subList);
                    }
                }).collect(Collectors.toList());
                //构建查询记录
                DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountList,currency,beginDate,endDate,taskId);
                // Whatever records the helper returns from the matching old requests are gathered
                // for update, while the new record is always saved.
                oldQueryRequestRecords.addAll(QueryRequestRecordHelper.checkOldQueryRequestRecord(queryRequestRecord, containsOldRequests));
                newQueryRequestRecords.add(queryRequestRecord);
                // A message is built only for a record whose status is NOSTART after the
                // old-request check, keyed by its requestid.
                if (QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequestRecord.getString("status"))) {
                    String bankInterface =  keyMap.get("bankinterface").toString();
                    long requestId = queryRequestRecord.getLong("requestid");
                    BalanceQueryParam balanceQueryParam = new BalanceQueryParam(null,beginDate, endDate,null);
                    BalanceQueryInfo balanceQueryInfo = new BalanceQueryInfo(balanceQueryParam);

                    balanceQueryInfo.setBankAccts(bankNumList);
                    balanceQueryInfo.setSwiftCode(swCodeList);
                    // The first account of the batch gives the account id and the org sent with
                    // the whole batch; account numbers and swift codes keep the batch order.
                    DynamicObject accountBankDy = accountBankMap.get(subList.get(0));
                    balanceQueryInfo.setBankAcctId( accountBankDy.getLong("id"));
                    balanceQueryInfo.setCurrencyId(currency==null ? null : currency.getLong("id"));
                    balanceQueryInfo.setBankVersion(bankInterface);
                    balanceQueryInfo.setOrgId(accountBankDy.getDynamicObject("openorg").getLong("id"));
                    balanceQueryInfo.setRequestId(requestId);
                    needPublish.put(requestId,balanceQueryInfo);
                }
            }
        }

        //需要开新事务
        try(TXHandle handle = TX.requiresNew()){
            try {
                SaveServiceHelper.save(newQueryRequestRecords.toArray(new DynamicObject[]{}));
                SaveServiceHelper.update(oldQueryRequestRecords.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }

        //发送消息
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc","kd.tmc.bei.balance");
        try {
            for (Map.Entry<Long,BalanceQueryInfo> query:needPublish.entrySet()){
                Long requestId = query.getKey();
                BalanceQueryInfo balanceQueryInfo = query.getValue();
                logger.info("------QueryBalance MQ Message "+ requestId + " Send------");
                pub.publish(balanceQueryInfo);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            pub.close();
        }

    }
}
