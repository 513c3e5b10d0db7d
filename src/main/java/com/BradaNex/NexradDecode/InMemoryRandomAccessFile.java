package com.BradaNex.NexradDecode;

public class InMemoryRandomAccessFile extends RandomAccessFile {

    /**
     * Creates a random access file backed by an in-memory byte array.
     *
     * @param name   location name for the data
     * @param data   the data array to use as a random access file
     * @throws IllegalArgumentException if the data array is null
     */

    public InMemoryRandomAccessFile(String name, byte[] data) {
        super(1);

        this.location = name;
        this.file = null;
        if (data == null)
            throw new IllegalArgumentException("data array is null");
        // The array is used as the buffer itself. bufferStart 0 and dataEnd at its length mean all
        // the data counts as already loaded.
        this.buffer = data;
        this.bufferStart = 0;
        this.dataSize = buffer.length;
        this.dataEnd = buffer.length;
        this.filePosition = 0;
        endOfFile = false;
    }

    @Override
    public long length() {
        // The length comes from the array, since no file on disk backs this object.
        return dataEnd;
    }
}
