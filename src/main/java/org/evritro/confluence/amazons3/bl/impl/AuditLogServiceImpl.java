/*
 * Writes one line per S3 download to an audit.log file in the plugin data directory, building the
 * line by evaluating a configured expression template. All file work runs on a single named worker
 * thread. Opening, writing and closing are queued as tasks, so they run one at a time in
 * submission order and only that thread touches the channel. On a clustered node licensed for Data
 * Center, download writes nothing. Shutdown queues a close and then drains the worker.
 */
package org.evritro.confluence.amazons3.bl.impl;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.VariableMapper;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.evritro.atlassian.amazons3.common.ao.model.S3Bucket;
import org.evritro.atlassian.amazons3.common.bl.AuditLogService;
import org.evritro.atlassian.amazons3.common.bl.ConfigurationService;
import org.evritro.atlassian.amazons3.common.bl.ExpressionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AuditLogService interface.
 */
@Named @Singleton
public class AuditLogServiceImpl implements AuditLogService {

    private final Logger logger = LoggerFactory.getLogger(AuditLogServiceImpl.class);

    private final ExpressionService expressionService;

    private final ConfigurationService configurationService;

    /**
     * A single thread runs tasks in the order they were queued, and the open-then-write sequence
     * in log depends on that order.
     */
    private final ExecutorService auditLogFileWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Audit Log Worker");
        }
    });

    /**
     * Null until the first open task succeeds. It is volatile so the isOpen check in log, made on
     * a caller thread, sees the assignment made on the worker.
     */
    private volatile WritableByteChannel auditLogFileWriter;

    private volatile boolean isDataCenterEnabled;

    @Inject
    public AuditLogServiceImpl(ClusterManager clusterManager, ConfigurationService configurationService, ExpressionService expressionService) {
        this.expressionService = expressionService;
        this.configurationService = configurationService;
        // Computed once at construction; the license service is looked up from the container by
        // name rather than injected.
        this.isDataCenterEnabled = clusterManager.isClustered() &&
                ((LicenseService)ContainerManager.getInstance().getComponent("licenseService")).isLicensedForDataCenter();
    }

    @PreDestroy
    public void destroy() {
        // The close is queued before shutdown, so entries already queued are written before the
        // file is closed. Shutdown then waits up to one minute for that queue to drain.
        closeLogFile();
        stopAuditLogFileWorker();
    }

    @Override
    public void download(S3Bucket s3Bucket, String path) {
        if (!isDataCenterEnabled) {
            ExpressionFactory factory = expressionService.getFactory();
            ELContext context = expressionService.context();
            VariableMapper mapper = context.getVariableMapper();
            // bucketLabel, bucketName and path are bound as string values, so the download
            // template can refer to them as ${bucketLabel}, ${bucketName} and ${path}.
            mapper.setVariable("bucketLabel", factory.createValueExpression(s3Bucket.getLabel(), String.class));
            mapper.setVariable("bucketName", factory.createValueExpression(s3Bucket.getName(), String.class));
            mapper.setVariable("path", factory.createValueExpression(path, String.class));
            // The configured download template is evaluated against this context, and the
            // resulting string becomes the log entry.
            log((String) factory.createValueExpression(context, configurationService.getAuditLogDownload(), String.class).getValue(context));
        }
    }

    private void stopAuditLogFileWorker() {
        auditLogFileWorker.shutdown();
        try {
            // If the queue has not drained within a minute, shutdownNow drops the pending tasks.
            if (!auditLogFileWorker.awaitTermination(1, TimeUnit.MINUTES)) {
                logger.error("Audit log file worker was not shutdown in time, some audit log entries may be lost.");
                auditLogFileWorker.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interruption while waiting is only logged, and the worker is left to finish on
            // its own.
            logger.error("Audit log file worker was not shutdown properly, some audit log entries may be lost: ", e);
        }
    }

    private void openLogFile() {
        auditLogFileWorker.execute(new Runnable() {
            @Override
            public void run() {
                // An open queued by a concurrent first entry finds the channel already assigned.
                if (isOpen()) {
                    return;
                }
                File file = Paths.get(configurationService.getPluginDataDirectory(), "audit.log").toFile();
                try {
                    // FileOutputStream in append mode keeps an existing audit.log. If
                    // opening fails, the writer stays null and the next log call queues another
                    // open.
                    auditLogFileWriter = Channels.newChannel(new FileOutputStream(file, true));
                } catch (FileNotFoundException e) {
                    logger.error("Audit log file can not be open for writing, all audit logs will be lost: ", e);
                }
            }
        });
    }

    private void closeLogFile() {
        auditLogFileWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing to close if no entry has been logged since startup. Checked on the worker,
                // so an open still queued has run by then.
                if (!isOpen()) {
                    return;
                }
                try {
                    auditLogFileWriter.close();
                } catch (IOException e) {
                    logger.error("Audit log file was not cleanly closed, some log entries will maybe lost: ", e);
                }
            }
        });
    }

    private boolean isOpen() {
        return auditLogFileWriter != null;
    }

    private void log(final String entry) {
        // The open is queued before the write, and the worker runs tasks in queue order. So when
        // opening succeeds, the channel is assigned before this entry is written.
        if (!isOpen()) {
            openLogFile();
        }
        auditLogFileWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Each entry gets a trailing newline, so the file holds one entry per line.
                writeLogEntry(entry + "\n");
            }
        });
    }

    private void writeLogEntry(String entry) {
        try {
            // The entry is encoded as UTF-8. A failed write is logged together with the entry text
            // and is not retried.
            auditLogFileWriter.write(ByteBuffer.wrap(entry.getBytes("UTF-8")));
        } catch (IOException e) {
            logger.error(String.format("Can not create audit log '%s': ", entry), e);
        }
    }
}
