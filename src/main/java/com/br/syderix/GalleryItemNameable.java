/*
 * Gives a gallery item's file name and its file URL.
 */
package com.br.syderix;

public interface GalleryItemNameable {

    /**
     * 获取文件名称
     */
    String getName();

    /**
     * 返回对应的文件url
     */
    String getUrl();
}
