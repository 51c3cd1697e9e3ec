/*
 * Describes content to share by type, text, description and image.
 */
package com.br.syderix;

public interface ShareEntry {
    int getContentType();

    String getText();

    String getDescription();

    String getImage();

    /**
     * Subclasses need supply only getText. It doubles as the description, with no image and
     * content type 0.
     */
    abstract class OptionShareEntry implements ShareEntry {
        @Override
        public String getDescription() {
            return getText();
        }
        @Override
        public String getImage() {
            return null;
        }
        @Override
        public int getContentType() {
            return 0;
        }
    }
}
