/*
 * Tracks one analysis run that the running thread and its watchers share: volatile state and
 * error, a copy-on-write list of written files, and a failure listener. It starts RUNNING;
 * ProjectExecutionService moves it to SUCCEEDED or FAILED and adds each report file it writes.
 */
package com.lanreren.app.command;

import com.lanreren.app.error.ReqException;
import com.lanreren.data.outapi.OutputMutable;
import com.lanreren.util.gui.ProgressCmdline;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * State of one execution: its progress, outcome, error and the files it wrote.
 */
@NullMarked
public final class ExecutionContext {
	public enum ExecutionState {
		RUNNING, SUCCEEDED, FAILED, CANCELLED
	}

	private final ProgressCmdline progress;
	private final List<Path> generatedFiles = new CopyOnWriteArrayList<>();
	private volatile ExecutionState state = ExecutionState.RUNNING;
	private volatile @Nullable ReqException error;
	/**
	 * A no-op default lets fail call the listener without a null check.
	 */
	private volatile Consumer<OutputMutable> resultInvalidationListener = output -> {
	};

	public ExecutionContext(ProgressCmdline progress) {
		this.progress = progress;
	}

	public ExecutionState getExecutionState() {
		return state;
	}

	public @Nullable ReqException getExecutionError() {
		return error;
	}

	/** The files written, in the order written. */
	public List<Path> getGeneratedFiles() {
		return List.copyOf(generatedFiles);
	}

	/** The listener is called with the output of a failed execution. */
	public void setResultInvalidationListener(Consumer<OutputMutable> listener) {
		resultInvalidationListener = listener;
	}

	ProgressCmdline getProgress() {
		return progress;
	}

	void addGeneratedFile(Path file) {
		generatedFiles.add(file);
	}

	void succeed() {
		state = ExecutionState.SUCCEEDED;
	}

	void fail(ReqException failure, OutputMutable output) {
		// The error is written before the volatile state, so a reader that sees FAILED also sees
		// its error.
		error = failure;
		state = ExecutionState.FAILED;
		resultInvalidationListener.accept(output);
	}
}
