/*
 * Empty DAO interface that AppDatabase exposes and KvEntryDao_Impl implements.
 */
package dao

interface KvEntryDao
