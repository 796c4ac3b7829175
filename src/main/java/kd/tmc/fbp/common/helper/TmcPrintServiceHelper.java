/*
 * Finds the list print templates that match a set of bills and groups the bill ids by template
 * number. It also builds a PDF preview address for a chosen template.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.servicehelper.PrintServiceHelper;

/**
 * 资金云打印服务
 */
public class TmcPrintServiceHelper {

    private static final Log logger = LogFactory.getLog(TmcPrintServiceHelper.class);

    private TmcPrintServiceHelper() {
    }

    /**
     * 单据可用的列表打印模板：模板编码 -> 适用的单据id
     */
    public static Map<String, List<Long>> getTemplateForm(String pageId, String formId, String pkId, Long[] pkIds) {
        // pkId is only logged; matching uses pkIds.
        logger.info("getTemplateForm pageId:{}, formId:{}, pkId:{}", pageId, formId, pkId);
        Map<Object, Set<MatcherTpl>> matched = PrintServiceHelper.getMatchTemplates(null, formId, Arrays.asList(pkIds), ViewType.LIST, pageId);
        Map<String, List<Long>> templateForm = new LinkedHashMap<>();
        // Walks pkIds in order, so each list keeps the caller's id order, and ids with no match
        // are skipped. For ids 1 and 2, where 1 matches T1 and T2 and 2 matches T1, the result is
        // {T1: [1, 2], T2: [1]}.
        for (Long id : pkIds) {
            for (MatcherTpl tpl : matched.getOrDefault(id, Collections.emptySet())) {
                // Each match costs a metadata lookup to turn the template id into its number.
                String number = MetadataDao.getNumberById(tpl.getTplId());
                templateForm.computeIfAbsent(number, k -> new ArrayList<>()).add(id);
            }
        }
        return templateForm;
    }

    /**
     * 按模板编码打印预览，返回预览地址
     */
    public static String printPreview(String pageId, String formId, String templateFormId, Long[] pkIds) {
        // Passes the call straight through, with the template value exactly as the caller gave it.
        return PrintServiceHelper.createPdfUrl(pageId, formId, templateFormId, pkIds);
    }
}
