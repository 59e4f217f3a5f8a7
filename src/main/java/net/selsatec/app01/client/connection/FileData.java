/*
 * Holds one file for a multipart/form-data part: its name, content type and raw bytes. Each field
 * is set and read through plain accessors with no checks, so any of them may stay null.
 */
package net.selsatec.app01.client.connection;

/**
 * A file sent as one part of a multipart/form-data request.
 */
public class FileData {
    private String fileName;
    private String contentType;
    private byte[] data;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
