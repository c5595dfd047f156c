/*
 * Contract for a session store: recall a session for a connection, register, delete by id, and
 * close.
 */
package pl.ixmevan.dea.session;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;

public interface SessionRegistry {

  String type();

  ByteArray public_identity();

  ByteArray secret_identity();

  DEASession recall(DEAConnection connection);

  void deleteById(String id);

  void register(DEASession session);

  void close();

}
