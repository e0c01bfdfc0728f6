package com.garrara.wallet.core;

public final class R {
  private R() {}

}
