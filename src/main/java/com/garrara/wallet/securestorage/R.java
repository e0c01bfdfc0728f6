package com.garrara.wallet.securestorage;

public final class R {
  private R() {}

}
