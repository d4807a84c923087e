/*
 * Runs a command string through Runtime.exec while two consumer threads drain stderr and stdout,
 * then waits for the process to exit. A non-zero exit raises a RuntimeException carrying the
 * collected stderr text. Streams are closed and the process destroyed on every path. Both
 * consumers stay in fields, so callers read the output through the getters after runProcess
 * returns.
 */
package com.ibm.contest.shared.commandlineutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProcessHelper {

	private ErrorStreamConsumer errorConsumer = null;
	private PlainStreamConsumer outputConsumer = null;

	public void runProcess(String cmd) throws IOException,
			InterruptedException {
		InputStream procInputStream = null ;
		InputStream procErrorStream = null;
		OutputStream procOutputStream = null;
		Process proc = null;
		try {
			Runtime rt = Runtime.getRuntime();
			proc = rt.exec(cmd);
			procErrorStream = proc.getErrorStream();
			procInputStream = proc.getInputStream();
			procOutputStream = proc.getOutputStream();
			errorConsumer = new ErrorStreamConsumer(procErrorStream);
			outputConsumer = getOutputConsumer(procInputStream);
			// Both readers start before waitFor so that a full pipe buffer cannot stall the child
			// process.
			errorConsumer.start();
			outputConsumer.start();
			int exitVal = proc.waitFor();
			if(exitVal != 0){
				// Joining first ensures the error text is complete before it is put into the
				// message.
				errorConsumer.join();
				throw new RuntimeException(buildCommandErrorMsg(errorConsumer.getOutputString(), cmd, exitVal));
			}
		}finally{
			// Runs on success and on any exception, including the non-zero-exit one thrown above.
			cleanupRuntimeProcess(procInputStream, procErrorStream, procOutputStream, proc);
		}

	}

	public void cleanupRuntimeProcess(InputStream procInputStream,
			InputStream procErrorStream, OutputStream procOutputStream,
			Process proc) throws IOException {
		if(procInputStream != null){
			procInputStream.close();
		}
		if(procErrorStream != null){
			procErrorStream.close();
		}
		if(procOutputStream != null){
			procOutputStream.close();
		}
		if(proc != null){
			proc.destroy();
		}
	}
	/**
	 * Keeps an existing consumer if one is already set on this helper and has not yet been started.
	 */
	private PlainStreamConsumer getOutputConsumer(InputStream procInputStream) {
		if (outputConsumer == null || outputConsumer.getState() != Thread.State.NEW) {
			outputConsumer = new ErrorStreamConsumer(procInputStream);
		}
		
		return outputConsumer;
	}

	public PlainStreamConsumer getOutputConsumer() {
		return this.outputConsumer;
	}

	public ErrorStreamConsumer getErrorConsumer() {
		return this.errorConsumer;
	}

	private static String buildCommandErrorMsg(String errorMsg, String cmd, int exitVal) {
		// For cmd "ls x" and exit value 2, the message reads: The command "ls x" has failed with
		// exit value: 2 and the following error message:, followed by the stderr text on the next
		// line.
		return new StringBuilder().append("The command \"").append(cmd).append("\" has failed with exit value: ").append(exitVal).append(" and the following error message:\n").append(errorMsg).toString();
	}

}
