// Stand-in for tranzactio's DbException (not served by the registry here): the error a database
// call fails with, wrapping the JDBC or doobie exception.
package io.github.gaelrenoux.tranzactio

final class DbException(cause: Throwable) extends RuntimeException(cause.getMessage, cause)
