/*
 * Holds one request's network details: a list of per-transfer items plus string and numeric maps.
 * All three start null and print as null.
 */
package com.valdanor.pinduoduo.net_base.hera.model.pnet;

import java.util.ArrayList;
import java.util.HashMap;

public class PnetDetailModel {
  public ArrayList<PnetDetailModelItem> transfers;

  public HashMap<String, String> extra;
  public HashMap<String, Long> values;

  @Override
  public String toString() {
    return "PnetDetailModel{" +
        "transfers=" + transfers +
        ", extra=" + extra +
        ", values=" + values +
        '}';
  }
}
