/*
 * Maps each report id to the constructor of its writer; the LinkedHashMap keeps insertion order,
 * which is the order descriptors are listed in. HTML and Markdown share TableReport through a
 * flag, and the three workbook formats share WorkbookReport through a mode name. Each create call
 * builds a new report for the given context.
 */
package com.lanreren.report.common;

import com.lanreren.report.text.JavaEnumReport;
import com.lanreren.report.text.TableReport;
import com.lanreren.report.xls.WorkbookReport;
import com.lanreren.report.xml.EclipseTemplatesReport;
import com.lanreren.report.xml.XmlReport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.NullMarked;

/**
 * The report formats, in the order that the command line lists them.
 */
@NullMarked
public final class ReportFactory {
	private static final ReportFactory INSTANCE = new ReportFactory();
	private final Map<String, Function<ReportContext, ReportInterface>> formats = new LinkedHashMap<>();

	private ReportFactory() {
		formats.put("xml", XmlReport::new);
		formats.put("html", context -> new TableReport(context, true));
		formats.put("markdown", context -> new TableReport(context, false));
		formats.put("java-enum", JavaEnumReport::new);
		formats.put("eclipse-content-assist", EclipseTemplatesReport::new);
		formats.put("coverage-xls", context -> new WorkbookReport(context, "coverage"));
		formats.put("verification-xls", context -> new WorkbookReport(context, "verification"));
		formats.put("verification-xls-update", context -> new WorkbookReport(context, "verification-update"));
	}

	public static ReportFactory instance() {
		return INSTANCE;
	}

	public List<ReportDescriptor> getReportDescriptors() {
		// Descriptors are built fresh on each call; only verification-xls-update is marked as
		// needing an existing report.
		return formats.keySet().stream().map(id -> new ReportDescriptor(id, id.equals("verification-xls-update")))
				.toList();
	}

	public ReportInterface create(String id, ReportContext context) {
		Function<ReportContext, ReportInterface> format = formats.get(id);
		// An id not registered above fails with IllegalArgumentException naming the id.
		if (format == null) {
			throw new IllegalArgumentException("Unknown report format: " + id);
		}
		return format.apply(context);
	}
}
