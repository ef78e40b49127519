package com.lanreren.report.common;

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
	}

	public static ReportFactory instance() {
		return INSTANCE;
	}

	public List<ReportDescriptor> getReportDescriptors() {
		return formats.keySet().stream().map(id -> new ReportDescriptor(id, id.equals("verification-xls-update")))
				.toList();
	}

	public ReportInterface create(String id, ReportContext context) {
		Function<ReportContext, ReportInterface> format = formats.get(id);
		if (format == null) {
			throw new IllegalArgumentException("Unknown report format: " + id);
		}
		return format.apply(context);
	}
}
