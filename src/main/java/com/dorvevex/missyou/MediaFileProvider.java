package com.dorvevex.missyou;

import androidx.core.content.FileProvider;

/**
 * FileProvider of the authority "&lt;package&gt;.provider" (media handed to the editor); a class of
 * its own because one provider class serves one manifest entry.
 */
public class MediaFileProvider extends FileProvider {
}
