/*
 * Decides whether each transaction detail may be sent for claim notification. The first pass uses
 * three inputs: the loaded fields, a lookup of existing notice bills by source id, and a
 * per-detail flag from DetailInfoExtFieldsHelper that can waive the KD flag check. The second pass
 * runs RecPayRuleMatchUtil.matchNoticeClaim for the whole batch and checks that the chosen notice
 * recipients still include an enabled user. Both passes visit every detail, so a detail rejected
 * in the first pass can still receive the rule message.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.bei.common.enums.WriteOffStatusEnum;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeClaimValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // receredtype, kdretflag, billno and writeoffstatus are read in validate; the primary key
        // comes from getPkValue and getLong("id").
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("kdretflag");
        selector.add("billno");
        selector.add("writeoffstatus"); //增加核销状态
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 只有待确认的交易明细可以通知认领
        Set<String> ids = Arrays.stream(dataEntities).map(d -> String.valueOf(d.getDataEntity().getPkValue())).collect(Collectors.toSet());
        
        // Keyed by Long detail id; a detail missing from the map is treated as not skipped below.
        Map<Long, Boolean> kdFlagCheckMap = DetailInfoExtFieldsHelper.getExtSkipKDFlagCheck("noticeclaim", ids.stream().map(Long::valueOf).collect(Collectors.toList()));
        
        DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id, sourceid", new QFilter[]{new QFilter("sourceid", "in", ids)});
        // Source ids of notices already created; the contains call below compares them with
        // String.valueOf of the primary key, so a match needs equal string values.
        Set<Object> noticeIds = claimNoticeBills.stream().map(o -> o.get("sourceid")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            // A detail that is not pending confirmation gets only this message, because the other
            // first-pass checks are in the else branch.
            if (!ReceredTypeEnum.UNRECERED.getValue().equals(transDetail.getString("receredtype"))) {
                String msg = ResManager.loadKDString("确认状态非待确认的数据不能通知认领。", "NoticeClaimValidator_0", "tmc-bei-business");
                addErrorMessage(dataEntity, msg);
            } else {
                // From here on the checks do not stop each other, so one detail can collect up to
                // three messages.
                if (noticeIds.contains(String.valueOf(transDetail.getPkValue()))) {
                    String msg = ResManager.loadKDString("已被通知认领数据不能重复通知认领。", "NoticeClaimValidator_1", "tmc-bei-business");
                    addErrorMessage(dataEntity, msg);
                }
                // A null map entry becomes false, so the KD flag check applies unless the helper
                // explicitly returned true.
                boolean skipKDFlag = kdFlagCheckMap.get(transDetail.getLong("id"))!=null?kdFlagCheckMap.get(transDetail.getLong("id")):false;
                if(EmptyUtil.isNoEmpty(transDetail.getString("kdretflag"))&& !skipKDFlag) {
                	addErrorMessage(dataEntity, ResManager.loadKDString("交易明细（编号：%1$s）操作失败。该交易明细有“KD标识”信息，为银企付款的交易明细，应由系统进行自动匹配，不允许进行按规则生单、手工生单、直接标记已确认、标记为无需确认、通知认领等操作。", "RecWorkbenchList_46", "tmc-bei-formplugin", transDetail.getString("billno")));
                }
                //核销状态为未核销或为空才可以通知认领
                String writeOffStatus = transDetail.getString("writeoffstatus");
                // A blank write-off status counts as not written off; only a non-blank value other
                // than INIT is rejected.
                if (EmptyUtil.isNotBlank(writeOffStatus) && !WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("交易明细（编号：%s）操作失败。只有核销状态为未核销的交易明细才允许通知认领。", "NoticeClaimValidator_3", "tmc-bei-business", transDetail.getString("billno")));
                }
            }
        }
        
        // All details, including those already rejected above, are passed to rule matching.
        Object[] billIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getPkValue()).collect(Collectors.toList()).toArray();
        
        //校验匹配规则选定的认领用户组或角色中存在可用用户
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.matchNoticeClaim(billIds);
        Set<Object> entryRuleIdSet = matchResultBeanList.stream().map(MatchResultBean::getEntryRuleId).collect(Collectors.toSet());
        // One bean per detail id; when matching returns several beans for the same id, the later
        // one is kept.
        Map<Object, MatchResultBean> matchResultBeanMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, e -> e, (v1, v2) -> v2));
        DynamicObjectCollection ruleList = QueryServiceHelper.query("cas_recpayrule", "entryentity.id,entryentity.e_savenotifi_TAG", new QFilter[]{new QFilter("entryentity.id", "in", entryRuleIdSet)});
        // Rule rows keyed by entry id, with the later duplicate kept; entry ids the query did not
        // return leave ruleResult null.
        Map<Object, DynamicObject> ruleMap = ruleList.stream().collect(Collectors.toMap(e -> e.get("entryentity.id"), e -> e, (v1, v2) -> v2));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transDetail = dataEntity.getDataEntity();
            Object id = transDetail.getPkValue();
            MatchResultBean matchResultBean = matchResultBeanMap.get(id);
            DynamicObject ruleResult = null;
            if (matchResultBean != null) {
                ruleResult = ruleMap.get(matchResultBean.getEntryRuleId());
            }
            // Details with no matched rule, or whose rule entry was not found, skip the user check
            // and pass.
            if (ruleResult != null) {
                String notify = ruleResult.getString("entryentity.e_savenotifi_TAG");
                // A blank notify value skips the check; otherwise it is parsed as JSON into a map
                // and passed to RecClaimHelper.checkEnableUserExist.
                if (StringUtils.isNotBlank(notify) && !notify.contains("customusers")) {
                    // 通知对象为自定义用户时不做此校验
                    Map<String, Object> noticeData = SerializationUtils.fromJsonString(notify, Map.class);
                    if (!RecClaimHelper.checkEnableUserExist(noticeData)) {
                        String msg = ResManager.loadKDString("选定的认领用户组或角色中不存在可用状态的用户，无法提交通知认领。", "NoticeClaimValidator_2", "tmc-bei-business");
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }
}
