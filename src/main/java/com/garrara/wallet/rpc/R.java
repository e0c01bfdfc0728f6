package com.garrara.wallet.rpc;

public final class R {
  private R() {}

}
