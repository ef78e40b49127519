/*
 * Turns the command-line report options into report requests, builds every report that works
 * without an existing report, and afterwards maps the generated files back to the requested
 * formats. The request list from select is positional: producedReports matches the execution's
 * generated files to it by index, so the files are expected in the same order as the requests.
 */
package com.lanreren.cli;

import com.lanreren.app.ApplicationInfoImpl;
import com.lanreren.app.ReqProject;
import com.lanreren.app.RequirementHelper;
import com.lanreren.app.command.ExecutionContext;
import com.lanreren.app.command.ProjectExecutionService;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportDescriptor;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.report.common.ReportInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Shared selection and description of the reports that the CLI asks the application to produce.
 */
@NullMarked
final class CliReports {

    private CliReports() {
    }

    /**
     * Selects the requested report formats and checks that an existing report given as input can be read.
     */
    static List<ProjectExecutionService.ReportRequest> select(CommandLine commandLine) throws IOException {
        List<ProjectExecutionService.ReportRequest> reports = new ArrayList<>();
        String[] requested = commandLine.getOptionValues(CliOptions.REPORT_FORMAT);
        // A missing option defaults to xml alone, and the LinkedHashSet drops repeated formats
        // while keeping first-seen order, so "html, xml, html" yields two requests: html, then
        // xml.
        for (String format : new LinkedHashSet<>(Arrays.asList(requested == null ? new String[] { "xml" } : requested))) {
            // Only the verification-xls-update format takes the report input; the canonical path
            // resolves a relative or ".." input against the working directory.
            @Nullable
            Path existing = format.equals("verification-xls-update") && commandLine.hasOption(CliOptions.REPORT_INPUT)
                    ? Path.of(commandLine.getOptionValue(CliOptions.REPORT_INPUT)).toFile().getCanonicalFile().toPath()
                    : null;
            if(existing != null) {
                // Reading the attributes makes a missing or inaccessible input file fail here with
                // an IOException, before any report is produced.
                Files.readAttributes(existing, BasicFileAttributes.class);
            }
            reports.add(new ProjectExecutionService.ReportRequest(format, null, existing));
        }
        return reports;
    }

    /**
     * Provides all reports which can be automatically generated inside the project.
     *
     * @param project the associated project
     * @return array of reports
     */
    static ReportInterface[] getAllReports(ReqProject project)
    {
        // One context is built from the project's custom tags, syntaxes and position filters and
        // shared by every report created below.
        ReportContext context = new ReportContext(
                project,
                project.customStatementTags(),
                project.customCoverageTags(),
                ApplicationInfoImpl.singleton(),
                RequirementHelper.getStatementSyntax(project, project.customStatementTags()),
                RequirementHelper.getCoverageSyntax(project, project.customCoverageTags()),
                project.getPositionFilters().toString());

        ReportFactory factory = ReportFactory.instance();
        ArrayList<ReportInterface> lReports = new ArrayList<>();
        for (ReportDescriptor descriptor : factory.getReportDescriptors()) {
            // Reports that update an existing report are skipped, because no input file is given
            // for them here.
            if(!descriptor.usesExistingReport()) {
                lReports.add(factory.create(descriptor.getId(), context));
            }
        }
        
        // Fails rather than returning an empty array, so callers always get at least one report.
        if (lReports.isEmpty())
            throw new IllegalStateException("No automatic report available"); //$NON-NLS-1$

        return lReports.toArray(new ReportInterface[lReports.size()]);
    }

    /**
     * Pairs each generated file with the report format requested at the same position.
     */
    static List<Map<String, String>> producedReports(List<ProjectExecutionService.ReportRequest> reports, ExecutionContext execution) {
        List<Path> published = execution.getGeneratedFiles();
        ArrayList<Map<String, String>> result = new ArrayList<>();
        // Iterates over the generated files, not the requests, so requests without a file are left
        // out, while more files than requests makes reports.get throw IndexOutOfBoundsException.
        for(int index = 0; index < published.size(); index++) {
            result.add(Map.of("format", reports.get(index).reportId(), "path", published.get(index).toString()));
        }
        return result;
    }
}
