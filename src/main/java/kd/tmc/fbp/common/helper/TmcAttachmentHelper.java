/*
 * Copies attachment entries from a source bill's panel to a target bill's panel by reading them,
 * filtering them by file address and uploading the copies in a single call.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件帮助类：单据间复制附件（复制后的附件与源附件指向同一文件 relativeUrl）
 */
public class TmcAttachmentHelper {

    /** 复制源单据附件面板上的全部附件到目标单据附件面板 */
    public static void copyAttachment(String srcEntity, Object srcPkId, String srcPanel, String tgtEntity, Object tgtPkId, String tgtPanel) {
        // Passing null as the file filter selects every attachment.
        copyAttachmentByFileId(srcEntity, srcPkId, srcPanel, null, tgtEntity, tgtPkId, tgtPanel);
    }

    /**
     * 复制源单据附件面板上文件地址（relativeUrl）在 fileIds 中的附件到目标单据；fileIds 为 null 时复制全部
     */
    public static void copyAttachmentByFileId(String srcEntity, Object srcPkId, String srcPanel, Set<String> fileIds,
                                              String tgtEntity, Object tgtPkId, String tgtPanel) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(srcEntity, srcPkId, srcPanel, false)) {
            // An empty fileIds set matches nothing, whereas null matches everything; for example,
            // {"a/1.pdf"} copies only the entry whose relativeUrl equals that text.
            if (fileIds == null || fileIds.contains((String) attachment.get("relativeUrl"))) {
                // The copy is shallow, so removing uid does not change the map returned for the
                // source.
                Map<String, Object> copy = new HashMap<>(attachment);
                copy.remove("uid");
                copies.add(copy);
            }
        }
        // When nothing matches, upload is not called at all.
        if (!copies.isEmpty()) {
            AttachmentServiceHelper.upload(tgtEntity, tgtPkId, tgtPanel, copies);
        }
    }
}
