/*
 * Adds URL suffix lists, a play scenario (default 1) and extra player options to a business player
 * config. getIjkOptions extends the inherited option list: scenario 0 appends a mediacodec option.
 * getPlayerCoreProtocol turns the config into a PlayerConfig. It takes the type from the play
 * policy and the mode from the player type. Its buffer options are the converted ijk options
 * followed by the tron options. equals and hashCode compare player type and play policy, and
 * equals also needs the same urlSuffixList instance.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.protocol;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.IjkOptionConverter;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDBusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDIJKOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerBufferConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;

import java.util.ArrayList;
import java.util.List;

public class PDDPlaySessionConfig extends PDDBusinessConfig {

    public int getPlayScenario() {
        return playScenario;
    }

    public void setPlayScenario(int playScenario) {
        this.playScenario = playScenario;
    }

    /**
     * Gson fills this from "url_suffix_list"; when it holds one or more entries, isUseUrlDowngrade
     * reports true.
     */
    @SerializedName("url_suffix_list")
    private List<String> urlSuffixList;

    @SerializedName("exclude_suffix_list")
    private List<String> excludeSuffixList;

    /**
     * Only the value 0 changes behaviour here: it adds the mediacodec option in getIjkOptions.
     * Every other value leaves the inherited options unchanged.
     */
    private int playScenario = 1;

    /**
     * Has no Gson name and is set only through setTronOptions; when null, getPlayerCoreProtocol
     * adds nothing after the converted options.
     */
    private List<PlayerOption> tronOptions;

    public List<String> getUrlSuffixList() {
        return urlSuffixList;
    }

    public void setUrlSuffixList(List<String> urlSuffixList) {
        this.urlSuffixList = urlSuffixList;
    }

    public boolean isUseUrlDowngrade() {
        // A null list and an empty list both give false.
        return urlSuffixList != null && urlSuffixList.size() > 0;
    }

    public List<String> getExcludeSuffixList() {
        return excludeSuffixList;
    }

    public void setExcludeSuffixList(List<String> excludeSuffixList) {
        this.excludeSuffixList = excludeSuffixList;
    }

    public void setTronOptions(List<PlayerOption> tronOptions) {
        this.tronOptions = tronOptions;
    }

    public PlayerConfig getPlayerCoreProtocol() {
        PlayerConfig protocol = new PlayerConfig();
        protocol.setType(getPlayPolicy());
        protocol.setMode(getPlayerType());
        // Goes through the overridden getIjkOptions, so under scenario 0 the mediacodec option is
        // converted as well.
        List<PlayerOption> options = IjkOptionConverter.getInstance().convert(getIjkOptions());
        // The controller's own options come after the business config's.
        if (tronOptions != null) {
            // The tron options are appended after the converted ijk options, so they come last in
            // the buffer config.
            options.addAll(tronOptions);
        }
        protocol.setBufferConfig(PlayerBufferConfig.newDefault().addOptions(options));
        return protocol;
    }

    @Override
    public List<PDDIJKOption> getIjkOptions() {
        List<PDDIJKOption> ijkOptions = super.getIjkOptions();
        // scenario 0 adds the mediacodec option
        if (playScenario != 0) {
            return ijkOptions;
        }
        // A null list from the base config is replaced so that the mediacodec option can still be
        // added.
        if (ijkOptions == null) {
            ijkOptions = new ArrayList<>();
        }
        // Built with the name "mediacodec" and the values 4 and 1, and added to the end of the
        // list returned by the base config.
        PDDIJKOption pddijkOption = new PDDIJKOption("mediacodec", 4, (long) 1);
        ijkOptions.add(pddijkOption);
        return ijkOptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PDDPlaySessionConfig)) {
            return false;
        }
        if (getPlayerType() != ((PDDPlaySessionConfig) obj).getPlayerType()) {
            return false;
        }

        if (getPlayPolicy() != ((PDDPlaySessionConfig) obj).getPlayPolicy()) {
            return false;
        }

        // Compares references, so two configs with equal but separate suffix lists are not equal;
        // two null lists match.
        return urlSuffixList == ((PDDPlaySessionConfig) obj).getUrlSuffixList();
    }

    @Override
    public int hashCode() {
        // Uses only the fields that equals checks first, so equal configs share a hash; player
        // type 2 and play policy 3 give 31 × 2 + 3 = 65.
        return 31 * getPlayerType() + getPlayPolicy();
    }

    @Override
    public String toString() {
        return "PDDPlaySessionConfig is {" + "\n" +
                "business_id: " + getBusinessId() + "\n" +
                "sub_business_id: " + getSubBusinessId() + "\n" +
                "player_type: " + getPlayerType() + "\n" +
                "play_policy: " + getPlayPolicy() + "\n" +
                "ijk_options: " + getIjkOptions() + "\n" +
                "url_suffix_list: " + getUrlSuffixList() + "\n" +
                "exclude_suffix_list" + getExcludeSuffixList() + "\n" +
                "}";
    }
}
