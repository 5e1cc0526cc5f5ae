package com.velrizo.gshare.share_media;

public class GShareSystemPrimalImageMedia extends GShareSystemPrimalMedia {

    public GShareSystemPrimalImageMedia() {
        super("图片", "image/*");
    }
}
