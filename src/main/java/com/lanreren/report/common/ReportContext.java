/*
 * Gathers what reports need from a project: its custom tags, the application info, the statement
 * and coverage regular expressions, and the position filters as text. The factory method of reads
 * them all from the project at once.
 */
package com.lanreren.report.common;

import com.lanreren.app.ApplicationInfoImpl;
import com.lanreren.app.ReqProject;
import com.lanreren.app.RequirementHelper;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * What every report knows of the project it describes.
 */
@NullMarked
public record ReportContext(ReqProject project, List<String> statementTags, List<String> coverageTags,
		ApplicationInfoImpl info, String statementSyntax, String coverageSyntax, String positionFilters) {

	/**
	 * Position filters become list text: "a, ,b" yields "[a, b]", and no filters yield "[]".
	 */
	public static ReportContext of(ReqProject project) {
		// A statementSyntax or coverageSyntax property in the project replaces the pattern built
		// from the tags.
		return new ReportContext(project, project.customStatementTags(), project.customCoverageTags(),
				ApplicationInfoImpl.singleton(),
				RequirementHelper.getStatementSyntax(project, project.customStatementTags()),
				RequirementHelper.getCoverageSyntax(project, project.customCoverageTags()),
				project.getPositionFilters().toString());
	}
}
