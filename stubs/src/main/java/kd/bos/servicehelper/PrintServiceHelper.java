/*
 * Stand-in for the host platform's print service. Print templates are seeded records of
 * bos_printtemplate {id, number, formid, viewtype (LIST/BILL, blank = both), filter (a QFilter
 * expression on the bill, blank = all), newprint (made by the new print engine only)}. Printing
 * is journaled ("print") and answers URLs on this machine (UrlService).
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.url.UrlService;

public final class PrintServiceHelper {

    private static final String TEMPLATE = "bos_printtemplate";

    private PrintServiceHelper() {
    }

    /** The templates of the form whose view type and filter fit each bill; bills with none are absent. */
    public static Map<Object, Set<MatcherTpl>> getMatchTemplates(String appId, String formId, Collection<?> pkIds, ViewType viewType, String pageId) {
        Map<DynamicObject, QFilter> templates = new LinkedHashMap<>();
        for (DynamicObject tpl : DataStore.all(TEMPLATE)) {
            String view = tpl.getString("viewtype");
            String filter = tpl.getString("filter");
            if (formId.equals(tpl.getString("formid")) && (view == null || view.isEmpty() || view.equalsIgnoreCase(viewType.name()))) {
                templates.put(tpl, filter == null || filter.isEmpty() ? null : QFilter.of(filter));
            }
        }
        Map<Object, Set<MatcherTpl>> matched = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            DynamicObject bill = DataStore.find(formId, pkId);
            if (bill == null) {
                continue;
            }
            templates.forEach((tpl, filter) -> {
                if (filter == null || filter.test(bill)) {
                    matched.computeIfAbsent(pkId, k -> new LinkedHashSet<>()).add(new MatcherTpl(String.valueOf(tpl.getPkValue())));
                }
            });
        }
        Journal.add("print", "match", formId, "app", appId, "page", pageId, "ids", pkIds, "templates", matched.size());
        return matched;
    }

    /** URL of the PDF printed with the template of that number; empty for unknown or new-engine templates. */
    public static String createPdfUrl(String pageId, String formId, String templateNumber, Object[] pkIds) {
        DynamicObject tpl = DataStore.all(TEMPLATE).stream()
                .filter(t -> formId.equals(t.getString("formid")) && String.valueOf(templateNumber).equals(t.getString("number")))
                .findFirst().orElse(null);
        String url = tpl == null || tpl.getBoolean("newprint") ? "" : UrlService.getDomainContextUrl() + "/print.do?pageId=" + pageId
                + "&formId=" + formId + "&tplId=" + templateNumber + "&pkIds=" + Arrays.stream(pkIds).map(String::valueOf).collect(Collectors.joining(","));
        Journal.add("print", "pdf", formId, "template", templateNumber, "ids", Arrays.asList(pkIds), "url", url);
        return url;
    }

    /** Prints one bill with the new engine; null when the template is unknown. */
    public static PrtAttach createNewPrintAttach(String pageId, String formId, String templateId, Object pkId) {
        DynamicObject tpl = DataStore.find(TEMPLATE, templateId);
        Journal.add("print", "newprint", formId, "template", templateId, "id", pkId, "found", tpl != null);
        if (tpl == null) {
            return null;
        }
        PrtAttach attach = new PrtAttach();
        attach.getAttachDetail().add(new PrtAttach.AttachDetail(UrlService.getDomainContextUrl() + "/attachment/print.do?path=print/"
                + pageId + "/" + formId + "_" + templateId + "_" + pkId + ".pdf"));
        return attach;
    }
}
