package com.admixer;

/** Completes after the given number of milliseconds. */
public class DelayedCommand extends Command {

	final int delayMs;

	public DelayedCommand(int ms) {
		this.delayMs = ms;
	}

	@Override
	public void execute() {
		// Does no work; a cancel within delayMs drops the report.
		complete(delayMs);
	}
}
