/*
 * Stand-in host: the launcher, doing the host's part of starting a job and no more.
 *   DATA.json task <task class> [key=value ...]
 *   DATA.json op <entity> <operation key> <ids|all> [variable=value ...]
 *   DATA.json upgrade <upgrade service class>
 *   DATA.json convert <source entity> <target entity> <ids|all>   (push, then save the targets)
 * It seeds the host from DATA.json, starts the job, and prints what the job returned or threw,
 * every record it created, changed or deleted, and the host journal.
 */
package kd.bos.host;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Launcher {

    private Launcher() {
    }

    private static Map<String, String> pairs(List<String> args) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            pairs.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return pairs;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: DATA.json task <task class> [key=value ...]");
            System.out.println("       DATA.json op <entity> <operation key> <ids|all> [variable=value ...]");
            System.out.println("       DATA.json upgrade <upgrade service class>");
            System.out.println("       DATA.json convert <source entity> <target entity> <ids|all>");
            System.exit(2);
        }
        Host.reset();
        Host.seedFile(args[0]);
        Map<String, java.util.LinkedHashMap<Object, DynamicObject>> before = DataStore.snapshot();
        Object returned;
        try {
            returned = run(Arrays.asList(args).subList(1, args.length));
        } catch (Throwable e) {
            returned = "threw " + e;
        }
        System.out.println("== result");
        System.out.println(returned);
        System.out.println("== records");
        DataStore.changesSince(before).forEach(System.out::println);
        System.out.println("== journal");
        Journal.entries().forEach(System.out::println);
    }

    private static Object run(List<String> args) throws Exception {
        switch (args.get(0)) {
            case "task": {
                AbstractTask task = (AbstractTask) Host.instance(args.get(1));
                Map<String, Object> params = new LinkedHashMap<>(pairs(args.subList(2, args.size())));
                task.execute(RequestContext.get(), params);
                return "returned";
            }
            case "op": {
                String entity = args.get(1);
                Object[] ids = "all".equals(args.get(3))
                        ? DataStore.all(entity).stream().map(DynamicObject::getPkValue).toArray()
                        : Arrays.stream(args.get(3).split(",")).map(Long::valueOf).toArray();
                OperateOption option = OperateOption.create();
                pairs(args.subList(4, args.size())).forEach(option::setVariableValue);
                return OperationServiceHelper.executeOperate(args.get(2), entity, ids, option);
            }
            case "upgrade": {
                IUpgradeService service = (IUpgradeService) Host.instance(args.get(1));
                return service.beforeExecuteSqlWithResult(null, null, null, null);
            }
            case "convert": {
                String source = args.get(1);
                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber(source);
                pushArgs.setTargetEntityNumber(args.get(2));
                pushArgs.setSelectedRows(("all".equals(args.get(3))
                        ? DataStore.all(source).stream().map(DynamicObject::getPkValue)
                        : Arrays.stream(args.get(3).split(",")).<Object>map(Long::valueOf)).map(ListSelectedRow::new).collect(Collectors.toList()));
                ConvertOperationResult pushed = ConvertServiceHelper.push(pushArgs);
                if (!pushed.isSuccess()) {
                    return pushed;
                }
                return SaveServiceHelper.saveOperate(args.get(2), pushed.loadTargetDataObjects(), OperateOption.create());
            }
            default:
                throw new IllegalArgumentException("unknown form: " + args.get(0));
        }
    }
}
