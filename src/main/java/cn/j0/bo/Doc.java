/*
 * Holds one user document as plain get/set properties with no checks or defaults beyond Java's. A
 * new Doc therefore has null strings, a null type and a page count of 0 until a caller fills it
 * in. The cover is kept both as a URL and as an optional in-memory Bitmap, and the two are set
 * independently.
 */
package cn.j0.bo;

import android.graphics.Bitmap;

/**
 * 用户文档: 文件夹, 图片或多页的文档.
 */
public class Doc {

    /**
     * getType returns null rather than one of these kinds until setType is called, so a switch on
     * it must handle null first.
     */
    public enum DocType {
        Folder, Image, Document
    }

    private String id;
    private String name;
    private String coverURL;
    private String fileId;
    private String pdfFileId;
    private String extendName;
    private int pageCount;
    private Bitmap coverBitmap;
    private DocType type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPdfFileId() {
        return pdfFileId;
    }

    public void setPdfFileId(String pdfFileId) {
        this.pdfFileId = pdfFileId;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public DocType getType() {
        return type;
    }

    public void setType(DocType type) {
        this.type = type;
    }
}
