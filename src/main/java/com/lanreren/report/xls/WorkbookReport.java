/*
 * Writes the requirements of an analysis result as a one-sheet .xlsx workbook, in one of two
 * layouts chosen by kind. The value "coverage" gives id, text, document, coverage count and
 * positions; any other kind gives id, text and positions, then status and comment copied from an
 * existing workbook. write first reads columns 0, 3 and 4 of each row of the existing workbook's
 * first sheet into a map keyed by the id text. It then writes a header of localized labels and one
 * row per requirement, each through row.
 */
package com.lanreren.report.xls;

import com.lanreren.app.i18n.I18N;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.data.outapi.OutputMutable.Requirement;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One sheet per workbook: the coverage of each requirement, or a verification sheet with status and
 * comment for a reviewer, which an update takes over from the existing workbook.
 */
@NullMarked
public record WorkbookReport(ReportContext context, String kind) implements ReportInterface {

	@Override
	public String suffix() {
		// With kind "coverage" this gives "-coverage.xlsx", which the tests see as
		// p-coverage.xlsx.
		return "-" + kind + ".xlsx";
	}

	@Override
	public void write(OutputMutable output, File file, @Nullable Path existingReport) throws IOException {
		// Status and comment of each id in the existing workbook, which is only read.
		Map<String, List<Object>> reviewed = new HashMap<>();
		if (existingReport != null) {
			try (InputStream in = Files.newInputStream(existingReport); Workbook existing = new XSSFWorkbook(in)) {
				// DataFormatter turns each cell into the text it shows in the sheet, so numeric
				// ids or statuses are read as strings.
				DataFormatter formatter = new DataFormatter();
				for (Row row : existing.getSheetAt(0)) {
					// The header row is read as well, and a later row with the same id replaces an
					// earlier one because put overwrites.
					reviewed.put(formatter.formatCellValue(row.getCell(0)),
							List.of(formatter.formatCellValue(row.getCell(3)), formatter.formatCellValue(row.getCell(4))));
				}
			}
		}
		boolean coverage = kind.equals("coverage");
		try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
			Sheet sheet = workbook.createSheet(I18N.label("report.title"));
			// The last three labels depend on the layout: coverage asks for report.document,
			// report.count and report.coverage; the other layout asks for report.coverage,
			// report.status and report.comment.
			row(sheet, Stream.of("requirement", "text", coverage ? "document" : "coverage", coverage ? "count" : "status",
					coverage ? "coverage" : "comment").map(key -> (Object) I18N.label("report." + key)).toList());
			for (Requirement requirement : Objects.requireNonNull(output.getRequirements())) {
				// Rows come only from the current requirements, so ids found only in the old
				// workbook are dropped; an id missing from reviewed gets just three cells.
				row(sheet, coverage
						? List.of(requirement.id(), requirement.text(), requirement.document(), requirement.coverage().size(),
								requirement.positions())
						: Stream.concat(Stream.of(requirement.id(), requirement.text(), requirement.positions()),
								reviewed.getOrDefault(requirement.id(), List.of()).stream()).toList());
			}
			workbook.write(out);
		}
	}

	private static void row(Sheet sheet, List<Object> values) {
		// Rows are only created here, starting at 0 with no gaps, so the physical row count is the
		// next free index.
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int column = 0; column < values.size(); column++) {
			// Integers such as the coverage count become numeric cells; every other value is
			// written as its toString text.
			if (values.get(column) instanceof Integer number) {
				row.createCell(column).setCellValue(number);
			} else {
				row.createCell(column).setCellValue(values.get(column).toString());
			}
		}
	}
}
