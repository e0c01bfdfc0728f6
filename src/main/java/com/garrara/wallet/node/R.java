package com.garrara.wallet.node;

public final class R {
  private R() {}

}
