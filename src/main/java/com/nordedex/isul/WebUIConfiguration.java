/*
 * Mutable holder for web UI endpoint settings: three required strings, api, ui and domain, and
 * five optional ones, each set through a setter that returns this so calls can be chained.
 */
package com.nordedex.isul;

import lombok.Data;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Data
public class WebUIConfiguration {
  @Getter
  @NonNull
  private String api;

  @Getter
  @NonNull
  private String ui;

  @Getter
  @NonNull
  private String domain;

  @Getter
  @Setter
  private String odt;

  @Getter
  @Setter
  private String help;

  @Getter
  @Setter
  private String gwa;

  @Getter
  @Setter
  private String gwd;

  @Getter
  @Setter
  private String ls;

  /**
   * Leaves every field null, including the three required ones, until the setters assign them.
   */
  public WebUIConfiguration() {
  }

  public WebUIConfiguration(@NonNull String api, @NonNull String ui, @NonNull String domain) {
    this.api = api;
    this.ui = ui;
    this.domain = domain;
  }

  public WebUIConfiguration setApi(@NonNull String api) {
    this.api = api;
    return this;
  }

  public WebUIConfiguration setUi(@NonNull String ui) {
    this.ui = ui;
    return this;
  }

  public WebUIConfiguration setDomain(@NonNull String domain) {
    this.domain = domain;
    return this;
  }

  public WebUIConfiguration setOdt(String odt) {
    this.odt = odt;
    return this;
  }

  public WebUIConfiguration setHelp(String help) {
    this.help = help;
    return this;
  }

  public WebUIConfiguration setGwa(String gwa) {
    this.gwa = gwa;
    return this;
  }

  public WebUIConfiguration setGwd(String gwd) {
    this.gwd = gwd;
    return this;
  }

  public WebUIConfiguration setLs(String ls) {
    this.ls = ls;
    return this;
  }
}
