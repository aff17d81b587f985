package com.belbeno.nexpose.scan.nmap;

/**
 * Receives the progress of the tasks of an Nmap run. Times are in seconds since the epoch, as Nmap
 * reports them.
 */
public interface INmapTaskCallback
{
    void taskBegin(String task, Long time);

    void taskEnd(String task, Long time);

    /**
     * @param remaining The estimated seconds left.
     * @param etc The estimated time of completion.
     * @param percent The percentage done, as Nmap writes it.
     */
    void taskProgress(String task, Long time, Long remaining, Long etc, String percent);
}
