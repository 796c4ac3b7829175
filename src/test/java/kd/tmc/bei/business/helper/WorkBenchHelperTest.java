/*
 * Tests WorkBenchHelper.setTraceFilter, which presets filter column defaults from the form's
 * custom parameters when isTrack is set. The five columns cover company, finance org type, date,
 * account number and billno. billno is not preset.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.tmc.bei.business.HostCase;

class WorkBenchHelperTest extends HostCase {

    private static List<FilterColumn> columns() {
        return Arrays.stream(new String[]{"company.name", "accountbank.finorgtype", "bizdate", "accountbank.bankaccountnumber", "billno"})
                .map(FilterColumn::new).toList();
    }

    @Test
    void trackingPresetsTheFilterDefaults() {
        FormShowParameter show = new FormShowParameter();
        List<FilterColumn> plain = columns();
        WorkBenchHelper.setTraceFilter(show, plain);
        // Without isTrack, nothing is preset.
        assertNull(plain.get(0).getDefaultValue());

        show.setCustomParam("isTrack", true);
        show.setCustomParam("trackOrg", 100L);
        show.setCustomParam("trackStartDate", "2024-03-01");
        show.setCustomParam("trackEndDate", "2024-03-31");
        List<FilterColumn> tracked = columns();
        WorkBenchHelper.setTraceFilter(show, tracked);
        // The org id becomes the company default as the string 100.
        assertEquals("100", tracked.get(0).getDefaultValue());
        // The finance org type default becomes an empty string, and the date range takes the start
        // and end parameters.
        assertEquals(List.of(""), tracked.get(1).getDefaultValues());
        assertEquals(List.of("2024-03-01", "2024-03-31"), tracked.get(2).getDefaultValues());
        assertEquals("", tracked.get(3).getDefaultValue());
        assertNull(tracked.get(4).getDefaultValue());
        // billno keeps neither a single default nor a list of defaults.
        assertNull(tracked.get(4).getDefaultValues());
    }
}
