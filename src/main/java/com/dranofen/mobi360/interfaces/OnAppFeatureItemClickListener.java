/*
 * Click callback that reports which TransferType feature item was chosen.
 */
package com.dranofen.mobi360.interfaces;

import com.dranofen.mobi360.data.TransferType;

public interface OnAppFeatureItemClickListener {
    void onItemClick(TransferType type);
}
