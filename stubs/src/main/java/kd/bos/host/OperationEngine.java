/*
 * Stand-in host: the operation engine. The registry (src/main/resources/operation-registry.json)
 * binds an entity's operation key to validators and operation services. A run loads the records,
 * runs the validators and, on save and submit, the check of the fields the metadata marks
 * "required" (records with errors drop out), then in one store transaction the services'
 * begin event, the standard action of save (a blank billno from the entity's code rule), delete,
 * submit, audit, enable or disable, and their end event; then their after event and the return of
 * the result. An operation with nothing bound just succeeds.
 * Each run is journaled with its ids, variables and result (and the fields of records not yet saved).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class OperationEngine {

    private static JSONArray registry;

    private OperationEngine() {
    }

    private static synchronized JSONArray registry() {
        if (registry == null) {
            String text = Host.resource("/operation-registry.json");
            registry = text == null ? new JSONArray() : JSON.parseArray(text);
        }
        return registry;
    }

    /** The registry entries of the entity's operation. */
    private static List<JSONObject> bindings(String entity, String operationKey) {
        List<JSONObject> bindings = new ArrayList<>();
        for (Object item : registry()) {
            JSONObject binding = (JSONObject) item;
            if (binding.getJSONArray("entities").contains(entity) && operationKey.equals(binding.getString("operation"))) {
                bindings.add(binding);
            }
        }
        return bindings;
    }

    /** The registry entry of the entity's operation (its optional "parameter", e.g. {"ruleid": ...}, is the operation's parameter), or null. */
    public static JSONObject binding(String entity, String operationKey) {
        List<JSONObject> bindings = bindings(entity, operationKey);
        return bindings.isEmpty() ? null : bindings.get(0);
    }

    /** The class names bound to the entity's operation under the given kind ("validators" or "services"). */
    private static List<Object> bound(String entity, String operationKey, String kind) {
        List<Object> names = new ArrayList<>();
        for (JSONObject binding : bindings(entity, operationKey)) {
            if (binding.getJSONArray(kind) != null) {
                names.addAll(binding.getJSONArray(kind));
            }
        }
        return names;
    }

    public static OperationResult execute(String operationKey, String entity, Object[] items, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> data = new ArrayList<>();
        for (Object item : items) {
            DynamicObject record = item instanceof DynamicObject ? (DynamicObject) item : DataStore.find(entity, item);
            if (record == null) {
                result.addErrorInfo(error(item, "数据不存在：" + item));
                result.setSuccess(false);
            } else {
                data.add(record);
            }
        }
        Journal.Entry entry = Journal.add("operation", "entity", entity, "operation", operationKey,
                "ids", data.stream().map(d -> d.getPkValue() == null ? "new" : d.getPkValue()).collect(Collectors.toList()),
                "variables", new LinkedHashMap<>(operateOption.getVariables()));
        List<Object> created = data.stream().filter(d -> d.getPkValue() == null).map(Text::fields).collect(Collectors.toList());
        if (!created.isEmpty()) {
            entry.details.put("new", created);
        }

        // as the platform does, new records get their ids before validation, so an error names its record
        data.forEach(DataStore::giveId);
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(data.get(i));
        }
        List<OperateErrorInfo> invalid = new ArrayList<>();
        try {
            for (Object name : bound(entity, operationKey, "validators")) {
                AbstractValidator validator = (AbstractValidator) Host.instance(name.toString());
                validator.initialize(operateOption, extended);
                validator.validate();
                invalid.addAll(validator.getErrors());
            }
        } catch (RuntimeException e) {
            return fail(entry, result, e);
        }
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            for (DynamicObject record : data) {
                for (String field : EntityMeta.required(entity)) {
                    if (Values.plain(record.get(field)) == null || record.get(field).toString().trim().isEmpty()) {
                        invalid.add(error(record.getPkValue(), "“" + field + "”为必录项。"));
                    }
                }
            }
        }
        result.getValidateResult().addValidateErrors(invalid);
        List<DynamicObject> valid = data.stream()
                .filter(d -> invalid.stream().noneMatch(e -> Objects.equals(Values.plain(e.getPkValue()), d.getPkValue())))
                .collect(Collectors.toList());
        if (!invalid.isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty() && !data.isEmpty()) {
            return finish(entry, result);
        }

        DynamicObject[] records = valid.toArray(new DynamicObject[0]);
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (Object name : bound(entity, operationKey, "services")) {
            AbstractOperationServicePlugIn service = (AbstractOperationServicePlugIn) Host.instance(name.toString());
            service.initialize(operateOption, result);
            services.add(service);
        }
        Map<String, LinkedHashMap<Object, DynamicObject>> before = DataStore.snapshot();
        // Only the begin, end, after and return events reach the service plug-ins here, and a
        // failure restores the store snapshot. The platform's AbstractOperationServicePlugIn also
        // gets onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction and, on
        // rollback, rollbackOperation, which this stub never calls.
        try {
            services.forEach(s -> s.beginOperationTransaction(records));
            standardAction(operationKey, entity, records);
            services.forEach(s -> s.endOperationTransaction(records));
        } catch (RuntimeException e) {
            DataStore.restore(before);
            return fail(entry, result, e);
        }
        try {
            services.forEach(s -> s.afterExecuteOperationTransaction(records));
        } catch (RuntimeException e) {
            return fail(entry, result, e);
        }
        if (result.getSuccessPkIds().isEmpty()) {
            List<Object> failed = result.getAllErrorInfo().stream().map(e -> Values.plain(e.getPkValue())).collect(Collectors.toList());
            result.setSuccessPkIds(valid.stream().map(DynamicObject::getPkValue).filter(pk -> !failed.contains(pk)).collect(Collectors.toList()));
        }
        for (AbstractOperationServicePlugIn service : services) {
            service.onReturnOperation(result);
        }
        return finish(entry, result);
    }

    private static void standardAction(String operationKey, String entity, DynamicObject[] records) {
        switch (operationKey) {
            case "submit":
                setAll(records, "billstatus", "B");
                break;
            case "audit":
                setAll(records, "billstatus", "C");
                break;
            case "delete":
                for (DynamicObject record : records) {
                    DataStore.delete(entity, record.getPkValue());
                }
                return;
            case "enable":
                setAll(records, "enable", "1");
                break;
            case "disable":
                setAll(records, "enable", "0");
                break;
            case "save":
                break;
            default:
                return;
        }
        for (DynamicObject record : records) {
            if ("save".equals(operationKey)) {
                fillBillNo(entity, record);
            }
            DataStore.save(record);
        }
    }

    /** A blank bill number is taken from the entity's code rule, where one exists. */
    private static void fillBillNo(String entity, DynamicObject record) {
        CodeRuleInfo rule = StringUtils.isBlank(record.getString("billno")) ? CodeRuleServiceHelper.getCodeRule(entity, record, null) : null;
        if (rule != null) {
            record.set("billno", CodeRuleServiceHelper.getNumber(rule, record));
        }
    }

    private static void setAll(DynamicObject[] records, String field, Object value) {
        for (DynamicObject record : records) {
            record.set(field, value);
        }
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setPkValue(pk);
        error.setMessage(message);
        return error;
    }

    private static OperationResult fail(Journal.Entry entry, OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        entry.details.put("exception", String.valueOf(e));
        return finish(entry, result);
    }

    private static OperationResult finish(Journal.Entry entry, OperationResult result) {
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
        entry.details.put("success", result.isSuccess());
        entry.details.put("successPkIds", Text.of(result.getSuccessPkIds()));
        List<String> errors = result.getAllErrorOrValidateInfo().stream().map(String::valueOf).collect(Collectors.toList());
        if (!errors.isEmpty()) {
            entry.details.put("errors", errors);
        }
        return result;
    }
}
