/*
 * Scheduled task template in which subclasses name the bill entity, the operation key and an
 * optional bill filter. They may also replace the account filter or the account field. execute
 * loads the matching bank accounts first, then the bills that point at them, and runs the
 * operation once over all their ids. It stops quietly when either set is empty.
 */
package kd.tmc.bei.business.task;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 按银行账户批量执行业务单据操作的调度任务：先按账户条件取银行账户，再取这些账户下满足单据条件的
 * getEntityNumber 单据，对其执行 getOperationKey 操作
 */
public abstract class AbstractAccountBatchTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractAccountBatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // Only the id field is loaded; the map keys are account ids and feed the in filter below.
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id",
                new QFilter[]{getAccountQfilter(param)});
        if (EmptyUtil.isEmpty(accountBanks)) {
            return;
        }
        // Bills are limited to the loaded accounts before the subclass filter is added.
        QFilter filter = new QFilter(getAccountKey(), "in", accountBanks.keySet()).and(getEntityQfilter(param));
        DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", filter.toArray());
        if (data.length == 0) {
            return;
        }
        // All ids go into one operation call, so a large account set yields one large batch.
        Object[] ids = Arrays.stream(data).map(DynamicObject::getPkValue).toArray();
        logger.info("批量任务操作:{},单据:{},条数:{}", getOperationKey(), getEntityNumber(), ids.length);
        TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), ids, OperateOption.create());
    }

    /** 银行账户条件，默认为未销户的账户 */
    protected QFilter getAccountQfilter(Map<String, Object> param) {
        // Overridable hook; this default ignores param entirely.
        return AccountBankHelper.getAccountStatusFilter(null);
    }

    /** 单据条件，可为空 */
    protected abstract QFilter getEntityQfilter(Map<String, Object> param);

    /** 单据上引用银行账户的字段 */
    protected String getAccountKey() {
        return "accountbank";
    }

    protected abstract String getEntityNumber();

    protected abstract String getOperationKey();
}
