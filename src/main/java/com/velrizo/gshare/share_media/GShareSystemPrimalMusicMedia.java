package com.velrizo.gshare.share_media;

public class GShareSystemPrimalMusicMedia extends GShareSystemPrimalMedia {

    public GShareSystemPrimalMusicMedia() {
        super("音乐", "audio/*");
    }
}
