package com.garrara.wallet.backup;

public final class R {
  private R() {}

}
